/*
 * Holds one memcached data source's settings as nullable boxed fields filled through setters. It
 * defines value equality and hashing over all eleven fields, so two configurations can be compared
 * or used as hash keys. Nothing here checks the values or builds a client.
 */
package com.bravotor.platform.common.memcached;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class XMemcachedDataSourceConfig implements Serializable {

    /**
     * A fixed serialization id keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 2890602551067999974L;
    private String dsName;
    /**
     * The setter stores the caller's list itself, so a later change to that list also changes this
     * config and its hashCode.
     */
    private List<String> servers;
    private List<Integer> weights;
    /**
     * These fields are boxed types, so null can mark a setting left unset.
     */
    private Integer connectionPoolSize;
    private Long opTimeout;
    private Long connectTimeout;
    private String commandFactory;
    private String sessionLocator;
    private String transcoder;
    private Integer compressionThreshold;
    private Boolean failureMode;

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public List<Integer> getWeights() {
        return weights;
    }

    public void setWeights(List<Integer> weights) {
        this.weights = weights;
    }

    public Integer getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(Integer connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public Long getOpTimeout() {
        return opTimeout;
    }

    public void setOpTimeout(Long opTimeout) {
        this.opTimeout = opTimeout;
    }

    public Long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getCommandFactory() {
        return commandFactory;
    }

    public void setCommandFactory(String commandFactory) {
        this.commandFactory = commandFactory;
    }

    public String getSessionLocator() {
        return sessionLocator;
    }

    public void setSessionLocator(String sessionLocator) {
        this.sessionLocator = sessionLocator;
    }

    public String getTranscoder() {
        return transcoder;
    }

    public void setTranscoder(String transcoder) {
        this.transcoder = transcoder;
    }

    public Integer getCompressionThreshold() {
        return compressionThreshold;
    }

    public void setCompressionThreshold(Integer compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public Boolean getFailureMode() {
        return failureMode;
    }

    public void setFailureMode(Boolean failureMode) {
        this.failureMode = failureMode;
    }

    /**
     * Compares every field, so a pushed entry equal to the current one leaves its client alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XMemcachedDataSourceConfig)) {
            return false;
        }
        XMemcachedDataSourceConfig other = (XMemcachedDataSourceConfig) obj;
        // Lists are compared element by element in order, so the same servers in a different order
        // make two configs unequal. Objects.equals treats two null fields as equal.
        return Objects.equals(dsName, other.dsName) && Objects.equals(servers, other.servers)
                && Objects.equals(weights, other.weights) && Objects.equals(connectionPoolSize, other.connectionPoolSize)
                && Objects.equals(opTimeout, other.opTimeout) && Objects.equals(connectTimeout, other.connectTimeout)
                && Objects.equals(commandFactory, other.commandFactory) && Objects.equals(sessionLocator, other.sessionLocator)
                && Objects.equals(transcoder, other.transcoder) && Objects.equals(compressionThreshold, other.compressionThreshold)
                && Objects.equals(failureMode, other.failureMode);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal configs always get equal hash
        // codes, as hash-based collections require.
        return Objects.hash(dsName, servers, weights, connectionPoolSize, opTimeout, connectTimeout, commandFactory,
                sessionLocator, transcoder, compressionThreshold, failureMode);
    }
}
