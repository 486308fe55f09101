package com.renvaren.tgv.lib.print;

import java.util.EventListener;

/**
 * Listener for print and printer search events of PrintInterface.
 */
public interface PrintInterfaceEventListener extends EventListener {
}
