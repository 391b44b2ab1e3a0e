/*
 * Holds one environment's settings in private fields, filled by two package-level factory methods
 * and written to preferences as JSON by EndpointRepository.
 */
package com.evsatro.evsatro.work.endpoints;

import java.util.UUID;

public class EndpointConfig {
    private String environment;
    private String apiHost;
    private String webHost;
    private boolean isProd;
    private String instanceId;

    /**
     * createProd and createDev set the same four fields and differ only in their values; each also
     * gets a fresh instanceId from the constructor.
     */
    static EndpointConfig createProd() {
        EndpointConfig config = new EndpointConfig();
        config.environment = "saas-prod";
        config.apiHost = "api.storage-service.example";
        config.webHost = "www.storage-service.example";
        config.isProd = true;
        return config;
    }

    static EndpointConfig createDev() {
        EndpointConfig config = new EndpointConfig();
        config.environment = "saas-dev";
        config.apiHost = "api-qa.storage-service.example";
        config.webHost = "www-qa.storage-service.example";
        config.isProd = false;
        return config;
    }

    /**
     * A new random UUID for every object, so the two defaults built in one call still get
     * different ids.
     */
    public EndpointConfig(){
        instanceId = UUID.randomUUID().toString();
    }
}
