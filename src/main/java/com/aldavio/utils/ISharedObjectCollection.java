package com.aldavio.utils;

/**
 * The server-wide shared object collection. Clients reach it through a proxy whose calls are
 * forwarded to the server's shared object collection servlet.
 */
public interface ISharedObjectCollection {
}
