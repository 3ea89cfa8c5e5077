/*
 * Single-method callback that hands its implementer a LibExHandlerData to handle.
 */
package com.kc.heartlogic;

public interface ILibExHandler {
    void manageEx(LibExHandlerData data);
}
