package com.aldavio.configstartup;

import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.ILoginFrame;

import java.net.URL;

/**
 * The part of a launched application that the client launcher starts after a successful login.
 */
public interface IConfigStartUp {

    void startup(String[] appServerHosts, int[] appServerPorts, ILoginFrame loginFrame, boolean isDownloadJars, URL[] classpath,
            boolean rmiSslEnabled, boolean startLocate, AuthenticationResult result);
}
