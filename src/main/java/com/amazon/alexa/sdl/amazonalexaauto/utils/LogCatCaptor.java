package com.amazon.alexa.sdl.amazonalexaauto.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A singleton class that manages logging.
 * <p>
 * While this class is active, it will write the logcat output of the app to a file stored
 * on external storage.
 * Calling {@link #initialize()} will continuously write in the background until
 * {@link #terminate()} is called.
 */
public class LogCatCaptor {
  private static final String TAG = LogCatCaptor.class.getSimpleName();
  private static final String DATETIME_STAMP_PATTERN = "yyyyMMddHHmm";
  private static final String FILENAME_PREFIX = "alexaAuto-";
  private static final String FILENAME_SUFFIX = ".log";
  private static final String PROVIDER_SUFFIX = ".provider";
  private static final String PLAIN_TEXT_TYPE = "text/plain";
  private static final int MAX_FILE_SEQUENCE = 100;
  private static final int INITIAL_FILE_SEQUENCE = 1;
  private static final File LOG_DIRECTORY =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  private static Optional<LogCatCaptor> singleton = Optional.absent();

  private final ExecutorService mExecutorService;
  private Optional<Process> mProcess = Optional.absent();
  private File mFile;
  private volatile boolean mIsTerminated;
  private final Context mApplicationContext;

  @VisibleForTesting
  LogCatCaptor(ExecutorService executorService, Context applicationContext) {
    mExecutorService = Preconditions.checkNotNull(executorService);
    mIsTerminated = true;
    mApplicationContext = Preconditions.checkNotNull(applicationContext);
  }

  private void closeReader(BufferedReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
      }
    }
  }

  private void closeWriter(BufferedWriter writer) {
    if (writer != null) {
      try {
        writer.flush();
        writer.close();
      } catch (IOException e) {
      }
    }
  }

  private String generateFileName(String dateTimeStamp, int fileSequence) {
    return String.format(
        Locale.US,
        "%s%s-%02d%s",
        FILENAME_PREFIX,
        dateTimeStamp,
        fileSequence,
        FILENAME_SUFFIX);
  }

  public static LogCatCaptor getInstance(Context context) {
    if (!singleton.isPresent()) {
      // Double-checked locking
      synchronized (LogCatCaptor.class) {
        if (!singleton.isPresent()) {
          singleton = Optional.of(new LogCatCaptor(Executors.newSingleThreadExecutor(), context));
        }
      }
    }

    return singleton.get();
  }

  /**
   * Clears the logcat buffer, starting from now.
   */
  @VisibleForTesting
  void clearOldLogCatEntries() {
    String[] clearCommand = new String[] {"logcat", "-c"};

    try {
      Process process = Runtime.getRuntime().exec(clearCommand);
      process.waitFor();
    } catch (IOException | InterruptedException e) {
    }
  }

  /**
   * Creates a {@link BufferedReader} to read from the {@link Process}.
   *
   * @param process The {@link Process} to read from.
   * @return A buffered reader for the Process's InputStream.
   * @throws IOException if an I/O error occurs.
   */
  @VisibleForTesting
  BufferedReader createBufferedReaderFromProcess(Process process) throws IOException {
    return new BufferedReader(new InputStreamReader(process.getInputStream()));
  }

  /**
   * Creates a {@link BufferedWriter} for a {@link File}.
   *
   * @param file The {@link File} to write to.
   * @return A BufferedWriter for the File.
   * @throws IOException if an I/O error occurs.
   */
  @VisibleForTesting
  BufferedWriter createBufferedWriterForFile(File file) throws IOException {
    return new BufferedWriter(new FileWriter(file));
  }

  /**
   * Provides a Runnable class that writes the lines from a BufferedReader to a
   * Writer.
   *
   * @param reader The {@link BufferedReader} to read from.
   * @param writer The {@link BufferedWriter} to write to.
   * @return A Runnable for writing from a Reader to a Writer.
   */
  @VisibleForTesting
  Runnable createLogCapturingRunnable(final BufferedReader reader, final BufferedWriter writer) {
    return new Runnable() {
      @Override
      public void run() {
        String line = null;
        do {
          try {
            line = reader.readLine();
            if (line != null) {
              writer.write(line);
              writer.newLine();
              writer.flush();
            }
          } catch (IOException e) {
            terminate();
          }
        } while (line != null && !mIsTerminated);

        closeReader(reader);
        closeWriter(writer);
      }
    };
  }

  public Intent createSendLogFileAsEmailIntent(String destinationEmailAddress) {
    final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    sendIntent.setType(PLAIN_TEXT_TYPE);
    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{destinationEmailAddress});
    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log file: " + mFile.getName());
    final String providerName = mApplicationContext.getPackageName() + PROVIDER_SUFFIX;
    final Uri logFileUri = FileProvider.getUriForFile(mApplicationContext, providerName, mFile);
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, logFileUri);

    return sendIntent;
  }

  /**
   * Searches for the next available file in the log directory.
   * <p>
   * A log file will have the following format: {prefix}{timestamp}-{sequence}{extension}. A few examples
   * of acceptable identifiers are:
   * - {prefix}{timestamp}-01{extension}
   * - {prefix}{timestamp}-02{extension}
   * - {prefix}{timestamp}-03{extension}
   *
   * @return A file that does not yet exist, or the file with the first sequence number if none is free.
   */
  @VisibleForTesting
  File findNextAvailableFile() {
    SimpleDateFormat formatDate = new SimpleDateFormat(DATETIME_STAMP_PATTERN, Locale.US);
    String dateTimeStamp = formatDate.format(new Date());

    int sequenceNumber = INITIAL_FILE_SEQUENCE;
    File candidateFile;
    String generatedFileName;
    do {
      generatedFileName = generateFileName(dateTimeStamp, sequenceNumber++);
      candidateFile = new File(LOG_DIRECTORY, generatedFileName);
    } while (candidateFile.exists() && sequenceNumber < MAX_FILE_SEQUENCE);

    if (!candidateFile.exists()) {
      return candidateFile;
    }

    // if we cannot find one in the loop, then we default to the first sequence number
    generatedFileName = generateFileName(dateTimeStamp, INITIAL_FILE_SEQUENCE);
    return new File(LOG_DIRECTORY, generatedFileName);
  }

  /**
   * Starts writing the log files to external storage.
   * <p>
   * Call {@link #terminate()} to stop logging.
   *
   * @return {@code true} if the writing started successfully.
   */
  public boolean initialize() {
    if (!mIsTerminated) {
      return true;
    }

    if (!isExternalStorageWritable()) {
      return false;
    }

    mFile = findNextAvailableFile();

    BufferedReader reader = null;
    BufferedWriter writer = null;

    try {
      mIsTerminated = false;
      writer = createBufferedWriterForFile(mFile);
      Process process = startLogCatProcess();
      mProcess = Optional.of(process);
      reader = createBufferedReaderFromProcess(process);
      Runnable runnable = createLogCapturingRunnable(reader, writer);
      mExecutorService.submit(runnable);

      String[] logFilePaths = {mFile.getPath()};
      // Request Android to scan the file so external applications can access it.
      MediaScannerConnection.scanFile(mApplicationContext, logFilePaths, null, null);
    } catch (Exception ex) {
      terminate();
    } finally {
      if (mIsTerminated) {
        closeReader(reader);
        closeWriter(writer);
      }
    }

    return !mIsTerminated;
  }

  /**
   * Checks if external storage is available for read and write.
   *
   * @return {@code true} if external storage is writable; else {@code false}.
   */
  @VisibleForTesting
  boolean isExternalStorageWritable() {
    boolean isWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (isWriteable && !LOG_DIRECTORY.exists()) {
      isWriteable = LOG_DIRECTORY.mkdirs();
    }
    return isWriteable;
  }

  /**
   * Starts an OS process to read the events from logcat.
   *
   * @return A {@link Process} that will read from logcat.
   * @throws IOException if an I/O error occurs.
   */
  @VisibleForTesting
  Process startLogCatProcess() throws IOException {
    String[] execString = new String[] {"logcat", "-v", "threadtime"};
    return Runtime.getRuntime().exec(execString);
  }

  /**
   * Stops capturing and destroys the logcat process, if any.
   */
  public synchronized void terminate() {
    mIsTerminated = true;
    if (mProcess.isPresent()) {
      mProcess.get().destroy();
      mProcess = Optional.absent();
    }
  }
}
