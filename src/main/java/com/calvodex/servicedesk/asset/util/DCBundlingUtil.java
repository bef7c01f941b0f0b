/*
 * Returns the name of the integrated device product from the global configuration. It falls back
 * to the default name both when the setting is absent and when reading it fails.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which device management product is integrated for asset and device data. The product name is
 * the setting "INTEG_PRODUCT_NAME" of category "DCBundling"; without it, the device manager
 * integration service is meant.
 */
public class DCBundlingUtil {
	private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());
	static final String DEFAULT_PRODUCT = "Mobile Device Manager Plus";
	private static DCBundlingUtil instance = null;

	public static synchronized DCBundlingUtil getInstance() {
		if (instance == null) {
			instance = new DCBundlingUtil();
		}
		return instance;
	}

	public String getIntegProdName() {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("INTEG_PRODUCT_NAME", "DCBundling", DEFAULT_PRODUCT);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Integrated product name not read", e);
			// A read failure is logged at INFO and answered with the same default as an unset
			// value, so callers never see the exception.
			return DEFAULT_PRODUCT;
		}
	}
}
