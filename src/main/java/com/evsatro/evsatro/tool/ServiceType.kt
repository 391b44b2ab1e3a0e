package com.evsatro.evsatro.tool

/**
 * Lists the mobile service stacks that ServiceUtil can detect.
 */
enum class ServiceType {
    GOOGLE_SERVICES, HUAWEI_SERVICES, UNDEFINED_SERVICES
}
