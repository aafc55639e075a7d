package com.aldavio.configuration.ui.table.editor;

/**
 * An editor shown in a popup or dialog with OK and Cancel buttons that wants to take part in
 * them. The pre hooks run before the popup closes and may keep it open by returning false; the
 * post hooks run after it has closed.
 */
public interface OperationListenerEditor {

	/**
	 * @return false to refuse OK and keep the popup open, for example when the value is invalid
	 */
	public boolean preOkHook();

	public void postOkHook();

	/**
	 * @return false to refuse Cancel and keep the popup open
	 */
	public boolean preCancelHook();

	public void postCancelHook();
}
