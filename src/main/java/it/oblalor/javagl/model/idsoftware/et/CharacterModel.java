/*
 * Builds a player character as a scene graph. doLoad reads the .char file for path overrides,
 * loads the head and body through the host and hangs the head on the body's tag_head. It then
 * reads the body skin file for hat and back items, which go on empty nodes at tag_mouth and
 * tag_back. The body becomes this group's child only after both files are parsed and their streams
 * closed, so a failed load adds no body. Once their nodes are loaded, the head and body animations
 * can be switched by name.
 */
package it.oblalor.javagl.model.idsoftware.et;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.model.idsoftware.md3.Md3Node;
import it.oblalor.javagl.model.idsoftware.mdm.ModelNode;
import it.oblalor.javagl.scene.RootScene;
import it.oblalor.javagl.scene.SceneGroup;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class CharacterModel extends SceneGroup {

  /**
   * team and characterName are spliced into every default path and into the skin names derived for
   * attachments.
   */
  private String team;
  private String characterName;
  private Md3Node head;
  /**
   * An empty node attached at the head's tag_mouth; hats become its children.
   */
  private RootScene mouthTag;
  /**
   * An empty node attached at the body's tag_back; back items become its children.
   */
  private RootScene backTag;
  private ModelNode body;

  public CharacterModel() {
    this("allied", "cvops");
  }

  public CharacterModel(String team, String characterName) {
    this.team = team;
    this.characterName = characterName;
  }

  public final RootScene getBackTag() {
    return backTag;
  }

  public final Md3Node getHead() {
    return head;
  }

  public final RootScene getMouthTag() {
    return mouthTag;
  }

  public final void doLoad(RenderHost host) throws IOException {
    String modelBase = "models/players/temperate/";
    String animBase = "animations/human/base/";

    String bodyAnim = animBase + "body.mdx";
    String bodyAninc = animBase + "body.aninc";
    String bodyMesh = modelBase + team + "/" + characterName + "/body.mdm";
    String bodySkin = modelBase + team + "/" + characterName + "/body_" +
        characterName + ".skin";
    String hudHeadAnims = "animations/human/heads/base.anim";
    String hudHeadMesh = "models/players/hud/head.md3";
    // Team allied with character fieldops gives models/players/hud/allied_field.skin.
    String hudHeadSkin = "models/players/hud/" + team + "_" +
        characterName.replaceAll("fieldops", "field") +
        ".skin";
    File charFile = null;
    FileInputStream charFis = null;
    File skinFile = null;
    FileInputStream skinFis = null;

    try {
      charFile = ResourceIndex.extractResource("characters/temperate/" + team +
          "/" + characterName +
          ".char");
      charFis = new FileInputStream(charFile);
      String line = null;

      BufferedReader br = new BufferedReader(new InputStreamReader(charFis));

      while ((line = br.readLine()) != null) {
        line = line.trim();

        if ((line.length() < 1) || line.startsWith("//")) {
          continue;
        }

        // Only a key, whitespace and a quoted value are accepted. The quotes are stripped, other
        // keys are ignored, and a later line for the same key overrides an earlier one.
        if (line.matches("^mesh\\s+\".+\"\\s*$")) {
          bodyMesh = line.replaceAll("^mesh\\s+\"(.+)\"\\s*$", "$1").trim();
        } else if (line.matches("^hudhead\\s+\".+\"\\s*$")) {
          hudHeadMesh = line.replaceAll("^hudhead\\s+\"(.+)\"\\s*$", "$1").trim();
        } else if (line.matches("^hudheadanims\\s+\".+\"\\s*$")) {
          hudHeadAnims = line.replaceAll("^hudheadanims\\s+\"(.+)\"\\s*$",
              "$1").trim();
        } else if (line.matches("^hudheadskin\\s+\".+\"\\s*$")) {
          hudHeadSkin = line.replaceAll("^hudheadskin\\s+\"(.+)\"\\s*$", "$1").
              trim();
        }
      }

      // The head must be loaded before mouthTag is attached to it, and mouthTag must exist before
      // the skin loop adds hats.
      head = (Md3Node) host.loadResource(new Md3Node(hudHeadMesh,
          hudHeadAnims,
          "hd_idle4", hudHeadSkin));
      mouthTag = new RootScene();
      head.addNamedChild("tag_mouth", mouthTag);

      body = (ModelNode) host.loadResource(new ModelNode(bodyMesh, bodyAnim,
          bodyAninc,
          "relaxed_idle_no", bodySkin));
      body.addNamedChild("tag_head", head);

      backTag = new RootScene();
      body.addNamedChild("tag_back", backTag);

      skinFile = ResourceIndex.extractResource(bodySkin);
      skinFis = new FileInputStream(skinFile);
      br = new BufferedReader(new InputStreamReader(skinFis));

      while ((line = br.readLine()) != null) {
        line = line.trim();

        if ((line.length() < 1) || line.startsWith("//")) {
          continue;
        }

        // A numeric suffix is allowed, so several hats can be attached. The skin drops the
        // /characterName/ directory and replaces .md3: for cvops, .../allied/cvops/helmet.md3
        // first tries .../allied/helmet_cvops.skin, then .../allied/helmet_skin.skin, which is
        // used unchecked.
        if (line.matches("^md3_hat\\d*\\s*,\\s*\".+\"\\s*$")) {
          String hatMesh = line.replaceAll("^md3_hat\\d*\\s*,\\s*\"(.+)\"\\s*$", "$1").
              trim();
          String hatSkin = hatMesh.replaceAll("/" + characterName + "/", "/").
              replaceAll(
              "\\.md3$", "_" + characterName + ".skin");

          // Is there a specific skin for this character ?
          if (!ResourceIndex.exists(hatSkin)) {
            hatSkin = hatMesh.replaceAll("/" + characterName + "/", "/").
                replaceAll(
                "\\.md3$", "_skin.skin");
          }

          mouthTag.addChild((Md3Node) host.loadResource(new Md3Node(hatMesh,
              null, null,
              hatSkin)));
          // Skips the back-item test for a line already handled as a hat.
          continue;
        }

        if (line.matches("^md3_back\\s*,\\s*\".+\"\\s*$")) {
          String backMesh = line.replaceAll("^md3_back\\s*,\\s*\"(.+)\"\\s*$", "$1").
              trim();

          // Back paths not starting with models/ are taken as relative to this character's model
          // directory.
          if (!backMesh.startsWith("models/")) {
            backMesh = modelBase + team + "/" + characterName + "/" + backMesh;
          }

          String backSkin = backMesh.replaceAll("/" + characterName + "/", "/").
              replaceAll(
              "\\.md3$", "_" + characterName + ".skin");

          // Is there a specific skin for this character ?
          if (!ResourceIndex.exists(backSkin)) {
            backSkin = backMesh.replaceAll("/" + characterName + "/", "/").
                replaceAll(
                "\\.md3$", "_skin.skin");
          }

          // We assume this is a md3-model... but this may be wrong !
          if (!ResourceIndex.exists(backSkin)) {
            backSkin = backMesh.replaceAll("/" + characterName + "/", "/").
                replaceAll(
                "\\.md3$", ".skin");
          }

          // If none of the three candidates exists, the back item is loaded with a null skin.
          if (!ResourceIndex.exists(backSkin)) {
            backSkin = null;
          }

          backTag.addChild((Md3Node) host.loadResource(new Md3Node(backMesh,
              null, null,
              backSkin)));
        }
      }
    } finally {
      // The skin stream is closed and its file passed to deleteTempFile before the same is done
      // for the .char file; this runs whether or not loading succeeded.
      IoUtils.closeQuietly(skinFis);
      ResourceIndex.deleteTempFile(skinFile);

      IoUtils.closeQuietly(charFis);
      ResourceIndex.deleteTempFile(charFile);
    }

    addChild(body);
  }

  /**
   * Adds no geometry of its own; the meshes are in the nodes attached during doLoad.
   */
  public final void renderSelf(RenderHost g, int drawMode) {
  }

  /**
   * Does nothing before doLoad has set body, or while body is not loaded.
   */
  public final void playBodyAnimation(String sequenceName) {
    if ((body != null) && body.isLoaded()) {
      body.getModel().setAnimation(sequenceName);
    }
  }

  public final void playHeadAnimation(String sequenceName) {
    if ((head != null) && head.isLoaded()) {
      head.getModel().setAnimation(sequenceName);
    }
  }
}
