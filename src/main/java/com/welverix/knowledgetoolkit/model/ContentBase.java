/*
 * Base for content items. It adds show and mute flags and implements the show, hide, move and
 * delete operations of IContentOperations by acting on the parent's children list, where moving
 * swaps the item with its neighbour.
 */
package com.welverix.knowledgetoolkit.model;

import java.util.Collections;

public abstract class ContentBase extends InfoBase implements IContentOperations
{

	private boolean mute = false;

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	private boolean show = true;


	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	@Override
	public void showContent() {
		setShow(true);
	}

	@Override
	public void hideContent() {
		setShow(false);
	}


	@Override
	public boolean upAllowed() {
		// indexOf finds the first equal element; an item at index 0, or one not in the list (-1),
		// cannot move up.
		if(this.getParent().getChildren().indexOf(this)>0)
			return true;
		return false;
	}

	@Override
	public boolean downAllowed() {
		if(this.getParent().getChildren().indexOf(this)<this.getParent().getChildren().size()-1)
			return true;
		return false;
	}

	@Override
	public void upContent() {
		int index = this.getParent().getChildren().indexOf(this);
		// For example, an item at index 2 swaps with the one at index 1.
		if (index>0)
			Collections.swap(this.getParent().getChildren(), index, index-1);
	}

	@Override
	public void downContent() {
		int index = this.getParent().getChildren().indexOf(this);
		if (index<this.getParent().getChildren().size()-1)
			Collections.swap(this.getParent().getChildren(), index, index+1);
	}

	@Override
	public void deleteContent() {
		if (this.getParent().getChildren().contains(this)){
			this.getParent().getChildren().remove(this);
		}
	}
}
