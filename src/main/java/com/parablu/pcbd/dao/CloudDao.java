/*
 * Contract for reading every stored Cloud record in one call.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;

import java.util.List;

public interface CloudDao {

	List<Cloud> getAllClouds();
}
