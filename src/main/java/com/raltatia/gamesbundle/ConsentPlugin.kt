/*
 * Declares a Capacitor plugin named ConsentPlugin that adds no methods of its own.
 */
package com.raltatia.gamesbundle

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ConsentPlugin")
class ConsentPlugin : Plugin()
