/*
 * Callback interface for initialization-finished notices and for job-tracking events passed as job
 * info strings.
 */
package jp.co.velralio.advop.auth.common;

public interface AbstractAccountingServer {

	void notifyInitializeFinished();

	void notifyPreJobTrackingEvent(String pJobInfo);

	void notifyJobTrackingEvent(String pJobInfo);

}
