package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.common.ConnectionManager;
import com.amazon.alexa.sdl.common.build.BuildVariables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This fragment has a big {@link ImageView} that shows PDF pages, and 2 {@link android.widget.Button}s to move between
 * pages. We use a {@link PdfRenderer} to render PDF pages as {@link Bitmap}s.
 */
public class PdfRendererFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PdfRendererFragment.class.getSimpleName();
    /**
     * The build variant name is the prefix, so each variant keeps its own cached copy of the PDF.
     */
    private static final String PDF_FILE_NAME = BuildVariables.getInstance().getBuildVariantName() + "TermsAndConditions.pdf";
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";
    private static final String LOCATION_HEADER_KEY = "Location";
    /**
     * Each page is rendered at four times its size in points. For example, a 612x792 page gives a
     * 2448x3168 ARGB_8888 bitmap of about 31 MB.
     */
    private static final int PIXEL_DENSITY_MULTIPLIER = 4;

    /**
     * File descriptor of the PDF.
     */
    private ParcelFileDescriptor mFileDescriptor;

    /**
     * {@link PdfRenderer} to render the PDF.
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Page that is currently shown on the screen.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * {@link ImageView} that shows a PDF page as a {@link Bitmap}
     */
    private ImageView mImageView;

    /**
     * {@link Button} to move to the previous page.
     */
    private Button mButtonPreviousPage;

    /**
     * {@link Button} to move to the next page.
     */
    private Button mButtonNextPage;

    /**
     * PDF page index
     */
    private int mPageIndex;
    private ConnectionManager mConnectionManager;
    private Context mContext;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_renderer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        mImageView = view.findViewById(R.id.image);

        mButtonPreviousPage = view.findViewById(R.id.previous_page);
        mButtonNextPage = view.findViewById(R.id.next_page);
        mButtonPreviousPage.setOnClickListener(this);
        // Both buttons stay disabled until a page is shown, and updateUi enables them.
        mButtonPreviousPage.setEnabled(false);
        mButtonNextPage.setOnClickListener(this);
        mButtonNextPage.setEnabled(false);

        mPageIndex = 0;
        if (savedInstanceState != null) {
            // Restores the index written in onSaveInstanceState. It falls back to the first page.
            mPageIndex = savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);
        }

        mConnectionManager = new ConnectionManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved only once a page is open. Otherwise a restore starts at page 0.
        if (null != mCurrentPage) {
            outState.putInt(STATE_CURRENT_PAGE_INDEX, mCurrentPage.getIndex());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Toyota/Lexus use the bundled PDF, other variants need an internet connection
        if (BuildVariables.getInstance().isToyotaOrLexusVariant() ||
            mConnectionManager.hasActiveInternetConnection(mContext)) {
            preparePdfForDisplay(mContext);
        }
    }

    @Override
    public void onStop() {
        try {
            // The renderer opened in onStart is released here. A close failure is ignored so
            // super.onStop still runs.
            closeRenderer();
        } catch (IOException ex) {
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous_page:
                // The buttons are enabled only after a page is shown and only when the
                // neighbouring page exists.
                showPage(mCurrentPage.getIndex() - 1);
                break;
            case R.id.next_page:
                showPage(mCurrentPage.getIndex() + 1);
                break;
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void preparePdfForDisplay(Context context) {
        // A cached file is always reused. The download, or the resource copy for Toyota/Lexus,
        // runs only when the file is absent.
        File file = new File(context.getCacheDir(), PDF_FILE_NAME);

        if (!file.exists()) {
            startDownload();
        } else {
            displayPdf(file);
        }
    }

    private void displayPdf(File file) {
        try {
            // This is the PdfRenderer we use to render the PDF.
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            }

            showPage(mPageIndex);
        } catch (IOException e) {
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // Order matters here: PdfRenderer refuses to close while a page is open, so the page goes
        // first, then the renderer, then the descriptor.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        if (null != mPdfRenderer) {
            mPdfRenderer.close();
        }
        if (null != mFileDescriptor) {
            mFileDescriptor.close();
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // An index at or past the page count leaves the current page on screen. For example, a
        // restored index 5 on a 3-page document shows nothing new.
        if (mPdfRenderer.getPageCount() <= index) {
            return;
        }
        if (mCurrentPage != null) {
            // Close a page before opening another one.
            try {
                // PdfRenderer allows only one open page at a time. Closing an already closed page
                // throws IllegalStateException, which is ignored.
                mCurrentPage.close();
            } catch (IllegalStateException ex) {
            }
        }
        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = mPdfRenderer.openPage(index);
        // Kept so the next start shows this page again.
        mPageIndex = index;

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap =
                Bitmap.createBitmap(mCurrentPage.getWidth() * PIXEL_DENSITY_MULTIPLIER,
                        mCurrentPage.getHeight() * PIXEL_DENSITY_MULTIPLIER, Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get
        // the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        mImageView.setImageBitmap(bitmap);
        updateUi();
    }

    private void startDownload() {
        new DownloadPdfFileAsync().execute(getString(R.string.terms_and_conditions_url));
    }

    /**
     * Updates the state of the previous page and next page buttons.
     */
    private void updateUi() {
        // Previous is enabled except on the first page. Next is enabled while a later page exists,
        // so index 2 of 3 disables it.
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        mButtonPreviousPage.setEnabled(0 != index);
        mButtonNextPage.setEnabled(index + 1 < pageCount);
    }

    /**
     * Background task that download the PDF file
     */
    class DownloadPdfFileAsync extends AsyncTask<String, String, String> {
        /**
         * The download is copied in 1 KB chunks.
         */
        private static final int BUFFER_SIZE = 1024;
        private File mFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                InputStream input;
                // Toyota/Lexus copy the bundled PDF into the same cache file, so both paths end
                // with an identical file.
                if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                    // Reference the PDF in the raw resources folder for Toyota/Lexus
                    Resources res = mContext.getResources();
                    input = res.openRawResource(R.raw.manufacturer_terms_and_conditions);
                } else {
                    URL url = new URL(f_url[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Follows each 301, 302 or 303 by reconnecting to its Location header and
                    // checking the new code. A missing header makes the URL constructor throw,
                    // which leaves mFile null.
                    while (isRedirectCode(conn.getResponseCode())) {
                        url = new URL(conn.getHeaderField(LOCATION_HEADER_KEY));
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    conn.getContentLength();

                    // download the file
                    input = new BufferedInputStream(url.openStream());
                }
                // This is the same cache path that preparePdfForDisplay checks on later starts.
                mFile = new File(getActivity().getCacheDir(), PDF_FILE_NAME);
                OutputStream output = new FileOutputStream(mFile);
                try {
                    byte data[] = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                } finally {
                    // closing streams, also when the copy fails
                    output.close();
                    input.close();
                }

            } catch (Exception e) {
                // Any failure removes the partial file, so a later start downloads it again, and
                // leaves mFile null, so onPostExecute shows nothing.
                if (mFile != null) {
                    mFile.delete();
                }
                mFile = null;
            }
            return null;
        }

        // Whether the http status code is a redirect that should be followed
        private boolean isRedirectCode(int status) {
            // Only these three codes continue the loop. Any other status stops it, and the last
            // URL is opened.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread, where the renderer and views are touched.
            if (null != mFile) {
                displayPdf(mFile);
            }
        }
    }
}
