/*
 * Stand-in for the collector framework's Collector type, which can't be had here. The collector
 * only imports it; CollectorV2 implements it.
 */
package com.ibm.jac;

public interface Collector {
}
