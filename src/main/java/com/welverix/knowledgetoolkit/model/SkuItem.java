/*
 * Serializable record of one SKU's settings: whether it may be edited, deleted, exported or
 * purchased, whether it is purchased, a free card count, a number, and an optional prerequisite
 * SKU. Apart from the private purchase check, every member is a plain getter or setter, and that
 * check reads the prerequisite's purchased flag.
 */
package com.welverix.knowledgetoolkit.model;

import java.io.Serializable;

public class SkuItem implements Serializable {
	/**
	 * Editing, deleting and exporting start allowed, purchasable starts false, and purchased
	 * defaults to false.
	 */
	private boolean editable = true, deletable = true, exportable = true, purchasable = false, purchased;
	private String sku;
	/**
	 * freeCardCount starts at 20 and number starts at 0.
	 */
	private int freeCardCount=20, number;
	/**
	 * Another SkuItem that must be purchased first; null means there is no prerequisite.
	 */
	private SkuItem preCondition;

	/**
	 * sku stays null here until setSku is called.
	 */
	public SkuItem() {
		super();
		this.sku = sku;
	}
	
	public SkuItem(String sku) {
		super();
		this.sku = sku;
	}

	public int getFreeCardCount() {
		return freeCardCount;
	}

	public void setFreeCardCount(int freeCardCount) {
		this.freeCardCount = freeCardCount;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isExportable() {
		return exportable;
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	
	public SkuItem getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(SkuItem preCondition) {
		this.preCondition = preCondition;
	}

	/**
	 * Returns false only when a prerequisite exists and is not purchased. It checks just that one
	 * level, not the prerequisite's own prerequisite.
	 */
	private boolean isAlloedToPurchase() {
		try {
			if (preCondition!=null) {
				if (!preCondition.isPurchased()) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
