/*
 * Collects one package's startup entries: its PkgInfo, two lists of component names and a set of
 * component IDs, plus a time used for ordering. The getters return the live collections, so a
 * caller that adds to them changes this object.
 */
package com.mo8.autoboot.model;

import com.mo8.autoboot.entities.PkgInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoBootAppInfo implements Comparable<AutoBootAppInfo> {
	private boolean hasKJ;
	private boolean hasHT;

	public boolean isHasKJ() {
		return hasKJ;
	}

	public void setHasKJ(boolean hasKJ) {
		this.hasKJ = hasKJ;
	}

	public boolean isHasHT() {
		return hasHT;
	}

	public void setHasHT(boolean hasHT) {
		this.hasHT = hasHT;
	}

	private Long time;
	private PkgInfo pkgInfo;
	private List<String> kjcomponentnames = new ArrayList<String>();
	private List<String> htcomponentnames = new ArrayList<String>();

	/**
	 * A set, so adding the same ID twice keeps a single copy.
	 */
	private Set<Integer> componIDs = new HashSet<Integer>();

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public List<String> getKjcomponentnames() {
		return kjcomponentnames;
	}

	public void addKjcomponentname(String kjcomponentname) {
		this.kjcomponentnames.add(kjcomponentname);
	}

	public void addAllKjcomponentname(Collection<String> kjcomponentname) {
		this.kjcomponentnames.addAll(kjcomponentname);
	}

	public List<String> getHtcomponentnames() {
		return htcomponentnames;
	}

	public void addHtcomponentname(String htcomponentname) {
		this.htcomponentnames.add(htcomponentname);
	}

	public void addAllHtcomponentname(Collection<String> htcomponentname) {
		this.htcomponentnames.addAll(htcomponentname);
	}

	public Set<Integer> getComponIDs() {
		return componIDs;
	}

	public void addComponID(int componID) {
		this.componIDs.add(componID);
	}

	@Override
	public int compareTo(AutoBootAppInfo another) {
		// Sorts by time in descending order: with times 5 and 3, the entry with 5 returns -1 and
		// comes first, and equal times return 0. Both times must be set, because the boxed values
		// are unboxed here.
		return (getTime() > another.getTime() ? -1 : (getTime().longValue() == another
				.getTime().longValue() ? 0 : 1));
	}
}
