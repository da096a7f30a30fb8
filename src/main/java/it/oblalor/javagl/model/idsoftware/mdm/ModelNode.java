/*
 * Scene node that ties an MDM model to an optional AnimatedModel and MaterialMap. doLoad loads the
 * geometry, plus the animation and material resources through the host when their paths are given.
 * renderSelf draws the posed model and can overlay the skeleton. onLabel forwards tag positioning
 * to the model.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.etm.gui.MainGui;
import it.oblalor.javagl.scene.SceneGroup;

import java.io.IOException;

public final class ModelNode extends SceneGroup {

	private String modelPath;
	private Model mdmModel;
	
	private String animPath;
	private String sequencePath;
	private String animName;

	private String materialPath;
	private MaterialMap materialMap;
	
	public ModelNode(String modelPath, String animPath, String sequencePath, String animName, String materialPath) {
		this.modelPath = modelPath;
		this.mdmModel = null;
		this.animPath = animPath;
		this.sequencePath = sequencePath;
		this.animName = animName;
		this.materialPath = materialPath;
		this.materialMap = null;
	}
	
	public final void onLabel(String name) {
		if (this.mdmModel != null) {
			// Does nothing until doLoad has loaded the model.
			this.mdmModel.applyTag(name, (AnimatedModel)super.getModel());
		}
	}
	
	public final void doLoad(RenderHost host) throws IOException {
		this.mdmModel = Model.load(host, modelPath);
		if (this.animPath != null) {
			super.setModel((AnimatedModel) host.loadResource(
					new AnimatedModel(this.animPath, this.sequencePath, this.animName)));
		}
		if (this.materialPath != null) {
			this.materialMap = (MaterialMap) host.loadResource(new MaterialMap(this.materialPath));
		}
	}
	
	public final void renderSelf(RenderHost host, int options) {
		if (!super.isLoaded()) return;
		if (super.isVisible()) {
			AnimatedModel modelClone = (AnimatedModel) super.getModel();
			this.mdmModel.render(host, modelClone, this.materialMap, options);
		}
		// The skeleton overlay is drawn whenever the GUI option is on, even if the node is not
		// visible.
		if (((MainGui)host.getErrorHandler()).isSkeleton()) {
			AnimatedModel modelClone = (AnimatedModel) super.getModel();
			modelClone.renderSkeleton();
		}
	}

}
