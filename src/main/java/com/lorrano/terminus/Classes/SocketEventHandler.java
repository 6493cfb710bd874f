/*
 * Callbacks that a socket connection reports to, each given the Communication it concerns;
 * disconnect and error also carry the exception.
 */
package com.lorrano.terminus.Classes;

public interface SocketEventHandler {
    void didConnect(Communication communication);
    void didDisconnect(Exception error, Communication communication);
    void didReceiveData(String data, Communication communication);
    void loadHandler(Communication communication);
    void warningHandler(Communication communication);
    void errorHandler(Exception error, Communication communication);
}
