/*
 * Holds the settings and the result list for a walk over DALP files: limits on nesting depth and
 * file count, the file extension to look for, and the list of entries found. The constructor sets
 * both limits, resets nestLevel to 0 and seeds upperList with "1". addResource attaches a
 * scale-down rule archive, when one sits beside a target file, as an extra Jar resource.
 */
package jp.co.velralio.advop.riservice.dalp;

import java.io.File;
import java.util.ArrayList;


public class DALPWalker {
	private static final String AUTO_COPY_RESOURCE_NAME = "dsdkScaledownRule.zip";
	private static final String AUTO_COPY_RESOURCE_BASEPATH = "current";

	private ArrayList dalpList = null;

	private ArrayList upperList = null;
	private int nestLevel = 0;
	private int maxNestLevel = 0x1;
	private int maxDalpCount = 10;
	private String extName;

	public DALPWalker(int maxNestLevel, int maxDalpCount) {

		dalpList = new ArrayList();
		upperList = new ArrayList();
		this.maxNestLevel = maxNestLevel;
		this.maxDalpCount = maxDalpCount;
		this.extName = "dalp";
		nestLevel = 0;
		upperList.add("1");
	}
	
	/**
	 * If dsdkScaledownRule.zip exists in the target file's directory, the given DalpInfo is
	 * changed in place: a Jar with href "./dsdkScaledownRule.zip" and basePath "current" is added.
	 * The same object is returned either way.
	 */
	private DalpInfo addResource(File targetFile, DalpInfo dalpInfo) {
		// When targetFile has no parent, getParent returns null and the File then stands for the
		// zip name alone.
		File scaledownFile = new File(targetFile.getParent(),
				AUTO_COPY_RESOURCE_NAME);
		if (scaledownFile.isFile()) {
			DalpInfo.Resource resource = new DalpInfo.Jar();
			resource.href = "./" + scaledownFile.getName();
			resource.basePath = AUTO_COPY_RESOURCE_BASEPATH;
			dalpInfo.resources.add(resource);
		}
		return dalpInfo;
	}

	public void clearDalpList() {
		dalpList.clear();
	}

	/**
	 * Returns the list itself, so callers holding it see later additions and clearDalpList.
	 */
	public ArrayList getDalpList() {
		return dalpList;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public void setMaxDalpCount(int maxDalpCount) {
		this.maxDalpCount = maxDalpCount;
	}

	public void setMaxNestLevel(int maxNestLevel) {
		this.maxNestLevel = maxNestLevel;
	}

}
