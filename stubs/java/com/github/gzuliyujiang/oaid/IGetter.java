/*
 * Stand-in for the OAID library (com.github.gzuliyujiang.oaid), the phone's identifiers: a plain
 * stand-in with the members this module calls.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}
