/*
 * Holds per-instance animation state: an Animation and a SequenceTable loaded from two paths, the
 * active sequence name and a fractional frame. doLoad loads both and then selects the starting
 * sequence. renderFrame advances and wraps the frame. applyPose passes the frame and the following
 * frame to the Animation, so that getBone returns posed bones. All of these read fields that
 * doLoad sets.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.etm.gui.MainGui;
import it.oblalor.javagl.model.idsoftware.mdx.Animation;
import it.oblalor.javagl.model.idsoftware.mdx.Bone;
import it.oblalor.javagl.model.idsoftware.mdx.SequenceTable;
import it.oblalor.javagl.resource.AbstractResource;

import java.io.IOException;

public final class AnimatedModel extends AbstractResource implements it.oblalor.javagl.scene.model.Model {

	private String animPath;
	private Animation animation;

	private String sequencePath;
	private SequenceTable sequenceTable;
	
	private String sequence;
	private float frame;
	private int[] sequenceRange;
	
	public AnimatedModel(String animPath, String sequencePath, String sequence) {
		this.animPath = animPath;
		this.sequencePath = sequencePath;
		this.sequence = sequence;
	}
	
	public final void renderSkeleton() {
		this.animation.render();
	}
	
	public final Bone getBone(int id) {
		return this.animation.getBone(id);
	}
	
	public final float getFrame() {
		return this.frame;
	}
	
	public final void renderFrame(RenderHost renderHost, float fps) {
		MainGui gui = (MainGui) renderHost.getErrorHandler();
		
		if (this.sequence != null && this.sequenceRange != null) {
			// Adds sequenceRange[2] frames per second, scaled by the GUI speed percentage. For
			// example, a rate of 15 at fps 60 and speed 100 adds 0.25 per call, and speed 200 adds
			// 0.5.
			this.frame += this.sequenceRange[2] / (fps / (gui.getBodySpeed() / 100.0f));
			// Frames at or past sequenceRange[0]+sequenceRange[1] wrap back by sequenceRange[3]
			// when it is positive, else by sequenceRange[1]. With {10,20,15,5}, 30.2 becomes 25.2;
			// with {10,20,15,0}, it becomes 10.2.
			while (this.frame >= this.sequenceRange[0] + this.sequenceRange[1]) {
				this.frame -= (this.sequenceRange[3] > 0
						? this.sequenceRange[3] : this.sequenceRange[1]);
			}
		}
	}
	
	public final void doLoad(RenderHost host) throws IOException {
		this.animation = Animation.load(host, this.animPath);
		this.sequenceTable = SequenceTable.load(host, this.sequencePath);
		// Must come after both loads, because setAnimation reads sequenceTable.
		setAnimation(this.sequence);
	}

	/**
	 * Without a sequence the pose holds the current frame.
	 */
	public final void applyPose() {
		this.animation.update(this.frame, this.sequence == null
				? (int) this.frame : sequenceTable.nextFrame(this.sequence, this.frame));
	}
	
	public final void setAnimation(String name) {
		if (name == null) {
			this.sequence = null;
			this.frame = 0;
			this.sequenceRange = null;
			return;
		}
		// An unknown name gives null and falls back to the same no-sequence state as a null name.
		this.sequenceRange = this.sequenceTable.getSequence(name);
		if (this.sequenceRange == null) {
			this.sequence = null;
			this.frame = 0;
			this.sequenceRange = null;
			return;
		}
		this.sequence = name;
		this.frame = this.sequenceRange[0];
	}

}
