/*
 * Callback contract for reporting progress level, status messages, mode changes and busy state.
 */
package meldedex.interfaces;

public interface StatusMonitor
{
	public void progressChange(int currlev);
	public void statusMessage(String msg);
	public void ModeChanging(int mode);
	public void busy(boolean b);
}
