package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.etm.gui.MainGui;
import it.oblalor.javagl.scene.SceneGroup;

import java.io.IOException;

/**
 * Scene node that joins a shared mesh model with its own animated skeleton and an optional
 * material map.
 */
public final class ModelNode extends SceneGroup {

	private String name;
	private Model model3;
	
	private String animPath;
	private String animBase;
	private String animName;

	private String materialPath;
	private MaterialMap materialMap;
	
	public ModelNode(String modelPath, String animPath, String animBase, String animName, String materialPath) {
		this.name = modelPath;
		this.model3 = null;
		this.animPath = animPath;
		this.animBase = animBase;
		this.animName = animName;
		this.materialPath = materialPath;
		this.materialMap = null;
	}
	
	public final void onLabel(String name) {
		if (this.model3 != null) {
			this.model3.applyTag(name, (AnimatedModel)super.getModel());
		}
	}
	
	/**
	 * Without an animation path no AnimatedModel is set, and render and onLabel then pass a null
	 * clone along.
	 */
	public final void doLoad(RenderHost host) throws IOException {
		this.model3 = Model.load(host, name);
		if (this.animPath != null) {
			super.setModel((AnimatedModel) host.loadResource(
					new AnimatedModel(this.animPath, this.animBase, this.animName)));
		}
		if (this.materialPath != null) {
			this.materialMap = (MaterialMap) host.loadResource(new MaterialMap(this.materialPath));
		}
	}
	
	public final void renderSelf(RenderHost host, int options) {
		if (!super.isLoaded()) return;
		if (super.isVisible()) {
			AnimatedModel modelClone = (AnimatedModel) super.getModel();
			this.model3.render(host, modelClone, this.materialMap, options);
		}
		// The cast requires the host's error handler to be the MainGui.
		if (((MainGui)host.getErrorHandler()).isSkeleton()) {
			AnimatedModel modelClone = (AnimatedModel) super.getModel();
			// Skeleton mode calls render on the Animation here, even when the node is hidden.
			modelClone.resetPose();
		}
	}

}
