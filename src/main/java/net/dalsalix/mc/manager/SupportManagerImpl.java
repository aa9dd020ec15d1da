/*
 * Builds a plain-text support report from the app version data given to the constructor, each
 * known user's ids and email, and device details from the device manager. getEnvironmentInfos puts
 * these sections together. It fills any null user or device value with "N.A." so the report keeps
 * its layout.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.manager.SupportManager;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;

public class SupportManagerImpl implements SupportManager
{
    private final InternalUserManager internalUserManager;
    private final DeviceManager deviceManager;

    private final int versionCode;
    private final String versionName;
    private final String buildString;

    public SupportManagerImpl(final InternalUserManager internalUserManager, final DeviceManager deviceManager,
                              final int versionCode, final String versionName, final String buildString)
    {
        this.internalUserManager = internalUserManager;
        this.deviceManager = deviceManager;

        this.versionCode = versionCode;
        this.versionName = versionName;
        this.buildString = buildString;
    }

    /**
     * Users are numbered from 1 in list order. A null or empty list yields a single placeholder
     * line, so the Users section is never blank.
     */
    private String getUserInfos()
    {
        List<InternalUser> users = internalUserManager.getUsers();
        if (users == null || users.isEmpty()) {
            return "- no users -\n";
        }

        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (InternalUser user : users) {
            i++;

            sb.append("-- ").append(i).append(" --\n")
                    .append("userId: ").append(valueOrNA(user.getId())).append("\n")
                    .append("Email: ").append(valueOrNA(user.getEmail())).append("\n")
                    .append("MobileId: ").append(valueOrNA(user.getMobileId())).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the value unless it is null, so an empty string is kept as it is.
     */
    private static <T> T valueOrDefault(final T value, final T defaultValue)
    {
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    private static String valueOrNA(String value)
    {
        return valueOrDefault(value, "N.A.");
    }

    @Override
    public String getEnvironmentInfos()
    {
        // The version fields are added as they are, so a null versionName or buildString appears
        // as "null". The device values go through valueOrNA.
        return "------ Tapkey SDK Information ------\n" +
                "VersionName: " + versionName + "\n" +
                "VersionCode: " + versionCode + "\n" +
                "BuildString: " + buildString + "\n" +
                "--- Users --- \n" +
                getUserInfos() +
                "--- Device Information ---\n" +
                "Locale: " + valueOrNA(deviceManager.getLocale()) + "\n" +
                "DeviceID: " + valueOrNA(deviceManager.getDeviceId()) + "\n" +
                "Device: " + valueOrNA(deviceManager.getDeviceName()) + "\n" +
                "OS Release: " + valueOrNA(deviceManager.getOsReleaseVersion()) + "\n" +
                "OS Build: " + valueOrNA(deviceManager.getOSBuildNumber()) + "\n";
    }
}
