/*
 * Empty final class with no members; it holds no state and does nothing.
 */
package com.dallatec.ecgproject.services;

public final /* synthetic */ class MessengerService$$ExternalSyntheticApiModelOutline0 {
}
