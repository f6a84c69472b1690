/*
 * Contract exposing a job identifier and a stage, both as strings.
 */
package com.bravonor.anickd.lib;

public interface CkdInterface {

	public String getJobId();
	public String getStage();

}
