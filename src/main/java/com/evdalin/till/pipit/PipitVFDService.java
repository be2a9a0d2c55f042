/*
 * Mirrors the customer display by emitting the two text lines as a "pipit-vfd" event through the
 * plugin.
 */
package com.evdalin.till.pipit;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.evdalin.till.pi.TillVFDService;

class PipitVFDService extends TillVFDService {
	private final PipitPlugin plugin;

	protected PipitVFDService(PipitPlugin plugin, String id, String name) {
		// The device model is passed to the superclass.
		super(id, name, "Evdalin", Build.MODEL);
		this.plugin = plugin;
	}

	@Override
	protected void updateDisplay(String line1, String line2) {
		plugin.emitPipitEvent(new JSObject()
			.put("type", "pipit-vfd")
			.put("lines", new JSArray()
				.put(line1)
				.put(line2)
			)
		);
	}
}
