package com.amazon.alexa.sdl.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.amazon.alexa.sdl.RegistrationData;
import com.amazon.alexa.sdl.SdlService;
import com.amazon.alexa.sdl.amazonalexaauto.AlexaSdlService;
import com.amazon.alexa.sdl.connection.SdlConnectionType;
import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.common.build.BuildVariantName;
import com.amazon.alexa.sdl.data.AndroidAppInfo;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lexus.lexusalexa.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class for utilization functions that can be used throughout the application
 */
public final class Utilities {
    private static final String UTF_8 = "UTF-8";
    /**
     * Takes latitude then longitude, formatted with Locale.US: 47.6 and -122.3 give
     * "geo:0,0?q=47.600000,-122.300000".
     */
    public static final String DEFAULT_URI = "geo:0,0?q=%f,%f";
    private static final String TAG = "Utilities";
    private static final String WAZE_URI = "waze://?ll=%f,%f&navigate=yes";
    /**
     * Appended to a formatted geo URI to carry a label, e.g.
     * "...?q=47.600000,-122.300000(Main+St)".
     */
    private static final String ADD_DESTINATION_PARAMETER = "(%s)";
    private static final String GOOGLE_MAPS_APP_NAME = "Maps";
    private static final String WAZE_APP_NAME = "Waze";
    /**
     * A resolved app with this label is treated as no default map app being set.
     */
    private static final String NAV_APP_NOT_SET_NAME = "Android System";
    private static final String APP_NOTIFICATION_CHANNEL_ID = "App Notification Channel ID";

    @TargetApi(Build.VERSION_CODES.O)
    private static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "Foreground";
    /**
     * The channels are created once per process and cached here; later calls return the cached
     * channel without registering again.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static Optional<NotificationChannel> sRegisteredForegroundServiceChannel =
            Optional.absent();
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Optional<NotificationChannel> appNotificationChannel = Optional.absent();

    private Utilities() { }

    /**
     * Generates a Bitmap from a drawable.
     *
     * @param drawable The drawable to convert to a bitmap.
     *
     * @return The bitmap representing the drawable.
     */
    public static Bitmap bitmapFromDrawable(Drawable drawable) {
        // The drawable must report a positive intrinsic width and height; a drawable without an
        // intrinsic size reports -1, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle and leave the bitmap
        // blank.
        drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
        drawable.draw(bitmapCanvas);
        return bitmap;
    }

    /**
     * Generates a Broadcast Intent for starting navigation to the provided {@link LocationData}.
     *
     * @param locationData The navigation location data required for starting navigation.
     *
     * @return A BroadcastIntent.
     */
    public static Intent createBroadcastStartNavigationIntent(LocationData locationData) {
        // Receivers must match this action and read the location back under the same extra key.
        Intent intent = new Intent("com.amazon.alexa.sdl.START_NAVIGATION_ACTION");
        intent.putExtra("com.amazon.alexa.sdl.NAV_LOCATION_DATA_EXTRA", locationData);
        return intent;
    }

    /**
     * Creates the Foreground Notification to be displayed when the service is in Foreground mode.
     *
     * @param context               The Android context.
     * @param sdlAppAssets          Resources specific to SDL integration used to populate the
     *                              notification.
     * @param potentialVehicleMake  The vehicle make, used to select car make specific assets.
     *
     * @return  The Notification to display.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification createForegroundServiceNotification(
            Context context,
            SdlAppAssets sdlAppAssets,
            Optional<String> potentialVehicleMake
    ) {
        Intent intent = new Intent(context, AlexaSdlService.class)
                .putExtra(SdlService.SDL_CONNECTION_TYPE_BUNDLE_KEY, SdlConnectionType.BLUETOOTH);
        // Tapping the notification starts the SDL service. A fixed request code with
        // FLAG_UPDATE_CURRENT updates the existing PendingIntent instead of adding a new one.
        final PendingIntent pendingIntent =
                PendingIntent.getService(context,
                        com.amazon.alexa.sdl.common.Constants.FOREGROUND_SERVICE_PENDING_INTENT_REQUEST_CODE,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int appNameResource = sdlAppAssets.getAppNameResourceId();
        int smallIconResource = sdlAppAssets.getAppIconImageResourceId();
        int defaultLargeIconResource = sdlAppAssets.getDefaultLogoResourceId();
        int largeIconResource;
        // A make-specific logo when the vehicle make is known, otherwise the default logo.
        if (potentialVehicleMake.isPresent()) {
            largeIconResource = sdlAppAssets.getLogoResourceIdFromCarMake(potentialVehicleMake.get());
        } else {
            largeIconResource = defaultLargeIconResource;
        }
        int formatStringResource = sdlAppAssets.getForegroundNotificationTextResourceId();

        Bitmap largeIconBitmap = (BitmapFactory.decodeResource(context.getResources(), largeIconResource));

        String notificationTitle = Utilities.getStringResource(context, appNameResource);
        String rawForegroundServiceFormatString =
                Utilities.getStringResource(context, formatStringResource);
        String notificationContentText =
                String.format("%s %s", notificationTitle, rawForegroundServiceFormatString);

        // The channel must exist before a notification is posted to it; this call registers it on
        // first use.
        String channelId = getForegroundServiceNotificationChannel(context).getId();
        Notification notification = new Notification.Builder(context, channelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContentText)
                .setSmallIcon(smallIconResource)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setLargeIcon(largeIconBitmap)
                .build();

        return notification;
    }

    /**
     * Creates a Navigation intent based on the provided {@link LocationData} and application
     * context, using the default map application.
     *
     * @param locationData The LocationData which the navigation intent needs to navigate to
     * @param context The application context, which is used in resolving the appropriate application
     *                to navigate with.
     *
     * @return an Optional Intent. If present, this can be passed to <code>startActivity()</code>
     *          to initiate navigation. If absent no default map application was resolved.
     */
    public static Optional<Intent> createNavigationIntent(
            LocationData locationData,
            Context context
    ) {
        final double latitude = locationData.latitudeInDegrees();
        final double longitude = locationData.longitudeInDegrees();
        final String  uri = String.format(
                Locale.US,
                DEFAULT_URI,
                latitude,
                longitude
        );
        // Absent when no activity handles geo URIs with the default category.
        Optional<AndroidAppInfo> potentialAppInfo = getDefaultMapApplication(uri, context);

        if (potentialAppInfo.isPresent()) {
            AndroidAppInfo appInfo = potentialAppInfo.get();
            return Optional.of(createNavigationIntentForApp(
                    locationData,
                    appInfo.getApplicationLabel(),
                    appInfo.getPackageName(),
                    context
            ));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Create a navigation intent using the navAppName to decide which format of navigation
     * initiation to use. Each 'nav app' can support specific points of initiation. This method does
     * its best to reflect that limitation.
     *
     * @param locationData The location data for navigation, including Lat and Long
     * @param navAppName The name of the Application to navigate with
     * @param packageName the package name (e.g., com.amazon.alexa.sdl) of the app to navigate with
     * @param context the application context
     * @return the Intent to backing navigation with the package name
     */
    public static Intent createNavigationIntentForApp(
            LocationData locationData,
            String navAppName,
            String packageName,
            Context context
    ) {
        // Apps not matched by label below get this plain geo URI unchanged.
        String uri = String.format(Locale.US, DEFAULT_URI, locationData.latitudeInDegrees(),
                locationData.longitudeInDegrees());

        if (GOOGLE_MAPS_APP_NAME.equals(navAppName)) {
            final String locationName = urlEncode(getDestinationName(locationData, context));
            // The formatted uri becomes part of the format string; it holds only digits, signs and
            // separators, so only the added %s is filled in.
            uri = String.format(Locale.getDefault(), uri + ADD_DESTINATION_PARAMETER,
                    locationName);
        } else if (WAZE_APP_NAME.equals(navAppName)) {
            // The geo URI is replaced entirely with the app's own scheme, with the same latitude
            // and longitude order.
            uri = String.format(Locale.US, WAZE_URI, locationData.latitudeInDegrees(),
                    locationData.longitudeInDegrees());
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Restricting the intent to one package prevents the system chooser.
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-activity context such as a
        // service.
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Gets the {@link NotificationChannel} used in the application.
     *
     * @param context The application context, used for retrieving resources and services.
     *
     * @return  The channel used for the application.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel getAppNotificationChannel(Context context) {
        // Once cached, the context is ignored, and the channel name and description from the first
        // call are kept.
        if (appNotificationChannel.isPresent()) {
            return appNotificationChannel.get();
        }

        String channelName =
                Utilities.getStringResource(context, R.string.notification_channel_name);
        String channelDescription =
                Utilities.getStringResource(context, R.string.notification_channel_description);

        NotificationChannel channel = new NotificationChannel(
                APP_NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription(channelDescription);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        appNotificationChannel = Optional.of(channel);

        return channel;
    }

    /**
     * Retrieves the application notification channel ID.
     *
     * @param context         The application context, used for retrieving services.
     *
     * @return The App notification channel ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String getAppNotificationChannelId(
            Context context
    ) {
        return getAppNotificationChannel(context)
                .getId();
    }

    /**
     * Resolves the default application that handles the given URI.
     *
     * @param uri     The URI string necessary for creating the intent to resolve the default
     *                application.
     * @param context The application context, used for the Intent creation.
     */
    public static Optional<AndroidAppInfo> getDefaultMapApplication(
            String uri,
            Context context
    ) {
        AndroidAppInfo appInfo;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        final PackageManager packageManager = context.getPackageManager();

        final ResolveInfo defaultInfo =
                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultInfo != null) {
            CharSequence appLabelSequence =
                    packageManager.getApplicationLabel(defaultInfo.activityInfo.applicationInfo);
            String appLabel = appLabelSequence.toString();
            String packageName = defaultInfo.activityInfo.packageName;

            appInfo = new AndroidAppInfo(appLabel, packageName);
            return Optional.of(appInfo);
        } else {
            return Optional.absent();
        }
    }

    private static String getDestinationName(
            LocationData locationData,
            Context context
    ) {
        if (locationData.locationName().isPresent()) {
            return locationData.locationName().get();
        }

        return Utilities.getStringResource(context, R.string.default_destination_name);
    }

    /**
     * Generates the {@link NotificationChannel} used by the application Foreground Service.
     *
     * @param context The application context, used for retrieving resources and services.
     *
     * @return The notification channel for the Foreground Service.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getForegroundServiceNotificationChannel(Context context) {
        // Cached after first creation; the name and description are read only once per process.
        if (sRegisteredForegroundServiceChannel.isPresent()) {
            return sRegisteredForegroundServiceChannel.get();
        }

        String channelName =
                context.getString(R.string.foreground_service_channel_name);
        String channelDescription =
                context.getString(R.string.foreground_service_channel_description);
        NotificationChannel channel = new NotificationChannel(
                FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW
        );

        channel.setDescription(channelDescription);
        sRegisteredForegroundServiceChannel = Optional.of(channel);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return channel;
    }

    /**
     * Returns the {@link String} representation of the provided resource ID.
     *
     * @param context       The application context, can be used to access resources and preferences.
     * @param resourceId    The resource ID of the {@link String} this method should return.
     *
     * @return The string value of the resource.
     */
    public static String getStringResource(
            Context context,
            int resourceId
    ) {
        // Throws Resources.NotFoundException for an unknown resource ID.
        return context.getResources().getString(resourceId);
    }

    /**
     * getVehicleMake returns the vehicle make from the registration data, falling back to the
     * build variant when the registration data has no vehicle make.
     *
     * @param optRegistrationData registration data, used for determining the vehicle type.
     */
    public static String getVehicleMake(
        Optional<RegistrationData> optRegistrationData,
        BuildVariantName buildVariantName
    ) {
        // Falls back when the registration data, its vehicle type, or the make is missing.
        if (isVehicleDataMissing(optRegistrationData)) {
            return getVehicleMakeFromBuildVariant(buildVariantName);
        }

        return optRegistrationData.get().getVehicleType().get().getMake();
    }

    /**
     * getVehicleMakeFromBuildVariant is used to determine the vehicle make from the current build
     * variant.
     *
     * @param buildVariantName the current build variant we are running
     * @return the vehicle make based on the build variant
     */
    private static String getVehicleMakeFromBuildVariant(BuildVariantName buildVariantName) {
        // Only these two variants map to the first make; every other variant, including null, gets
        // the second.
        if (buildVariantName == BuildVariantName.ALEXA_AUTO_LEXQ ||
                buildVariantName == BuildVariantName.ALEXA_AUTO_LEXR) {
            return "Lexus";
        }

        return "Toyota";
    }

    /**
     * Returns true if all app permission are granted
     * otherwise false
     * @param context context
     * @return true all permission allowed
     * otherwise false
     */
    public static Boolean hasAllAppPermissions(Context context){
        // Stops at the first permission not granted; an empty permission list returns true.
        for(String permission : Constants.ALL_PERMISSIONS){
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if required app permission are granted
     * otherwise false
     * @param context context
     * @return true required permission allowed
     * otherwise false
     */
    public static Boolean hasRequiredAppPermissions(Context context){
        // Same rule as hasAllAppPermissions, limited to the required subset.
        for(String requiredPermissions : Constants.REQUIRED_PERMISSIONS){
            if (ContextCompat.checkSelfPermission(context, requiredPermissions) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAndroid11OrHigher() {
        // R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isDefaultMapApplicationSet(Context context) {
        Optional<AndroidAppInfo> potentialAppInfo = getDefaultMapApplication(DEFAULT_URI, context);

        if (potentialAppInfo.isPresent()) {
            AndroidAppInfo appInfo = potentialAppInfo.get();

            // Resolving to an app with this label means the user has not picked a default map app.
            return !NAV_APP_NOT_SET_NAME.equals(appInfo.getApplicationLabel());
        } else {
            return false;
        }
    }

    private static boolean isVehicleDataMissing(Optional<RegistrationData> optRegistrationData) {
        // The order matters: each get() runs only after the check before it passed, so an absent
        // Optional is never read.
        return !optRegistrationData.isPresent() ||
                !optRegistrationData.get().getVehicleType().isPresent() ||
                optRegistrationData.get().getVehicleType().get().getMake() == null;
    }

    /**
     * Simple utility function for turning a potentially Nullable List into a non-null list
     * @param list the list to transform
     * @return a non null list
     */
    public static <T> List<T> nullToEmptyList(@Nullable List<T> list) {
        // A non-null list is returned as the same instance, not copied.
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Utility function to create a new ArrayList with the given number of elements. If there are
     * more elements in the provided list then requested then elements will be randomly selected
     * from the list.
     * <p>
     * Note that this list will be backed by an ImmutableList
     *
     * @param reference the reference list, it contains the elements to select from.
     * @param length the number of elements the return list will have.
     * @param fillValue value to fill into the list where no elements are available.
     * @param <T> The type of list to make
     * @return an ImmutableList (backed by an ArrayList) which contains exactly length elements.
     */
    public static <T> List<T> randomlySelectAndFill(List<T> reference, int length, T fillValue) {
        // length must be at least 1. Both reference and fillValue must be non-null, even when
        // fillValue ends up unused.
        Preconditions.checkArgument(length > 0);
        Preconditions.checkNotNull(reference);
        Preconditions.checkNotNull(fillValue);

        // The list is shuffled as a copy, so the caller's list keeps its order and may be
        // immutable.
        ArrayList<T> selection = new ArrayList<>(reference);
        ArrayList<T> result = new ArrayList<>(length);

        if (!selection.isEmpty()) {
            Collections.shuffle(selection);
            // With reference [a,b,c] and length 5, the three are shuffled and two fillValue
            // entries follow. With length 2, two of the three are picked at random and no fill is
            // added.
            result.addAll(selection.subList(0, Math.min(selection.size(), length)));
        }
        for (int i = result.size(); i < length; i++) {
            result.add(fillValue);
        }

        // The returned list is immutable; add and set throw UnsupportedOperationException.
        return ImmutableList.copyOf(result);
    }

    /**
     * Retrieve the String Array from the provided Application context.
     *
     * @param context   The Application Context, used for accessing resources.
     * @param resourceId    The ID of the String Array resource.
     *
     * @return  A String List containing the elements in the provided resource ID.
     */
    public static List<String> stringArrayResourceToList(
            Context context,
            int resourceId
    ) {
        // The list is fixed-size: add and remove throw, and set writes through to the array.
        return Arrays.asList(context.getResources().getStringArray(resourceId));
    }

    /**
     * Utility function to convert a potentially Nullable list to an ImmutableSet. Passing a null
     * list to this will result in an empty set returned.
     * @param list the list to convert
     * @param <T> the underlying type fo the list and Set
     * @return an immutable set representing the provided list.
     */
    public static <T> Set<T> toImmutableSet(Collection<T> list) {
        // Duplicates collapse to one element, and a null list yields an empty set.
        // ImmutableSet.copyOf throws NullPointerException on a null element.
        return list != null ? ImmutableSet.copyOf(list) : Collections.emptySet();
    }

    private static String urlEncode(String rawUrl) {
        try {
            // Form encoding turns spaces into '+', e.g. "Main St" becomes "Main+St". Every Java
            // platform supports UTF-8, so the catch below is not reached in practice.
            return URLEncoder.encode(rawUrl, UTF_8);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
