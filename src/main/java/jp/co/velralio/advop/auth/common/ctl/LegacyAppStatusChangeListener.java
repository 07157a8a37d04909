package jp.co.velralio.advop.auth.common.ctl;

import java.util.Set;

/**
 * Interface for receiving change notification of available legacy applications.<br>
 */
public interface LegacyAppStatusChangeListener {

    /**
     * Handle changes in legacy applications that can be used.
     *
     * @param legacyApps
     *            Set of available legacy applications.
     */
    void notifyAvailableLegacyAppsChanged(Set<LegacyAppStatusManager.LegacyApp> legacyApps);
}
