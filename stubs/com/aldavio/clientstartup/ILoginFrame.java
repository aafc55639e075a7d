/* Stand-in for the host client launcher's login window, com.aldavio.clientstartup.ILoginFrame:
 * what a start-up plug-in may do with it (progress, status text, reset, close). */
package com.aldavio.clientstartup;

public interface ILoginFrame {

    void setMinimumProgress(int min);

    void setMaximumProgress(int max);

    void setProgress(int progress);

    void setStatusMessage(String message);

    /** Makes the window ready for another login attempt. */
    void reset();

    void disposeLoginFrame();
}
