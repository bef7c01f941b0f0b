/*
 * Exposes one shared Bridge whose checks ask ServiceDeskUtil whether a named module is enabled, so
 * callers test the change and release modules through ContractAuditService.sdpBridge.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The licence contract as the service desk sees it: sdpBridge answers whether the contract gives
 * access to a module. Access follows the installed licence, so without one it is refused.
 */
public class ContractAuditService {
    /**
     * It is static and final, so every caller shares this Bridge; it holds no state.
     */
    public static final Bridge sdpBridge = new Bridge();

    public static class Bridge {
        public boolean toAccessChangeModule() {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        }

        public boolean toAccessReleaseModule() {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ReleaseModule");
        }
    }
}
