/*
 * Builds the Swing window of a model viewer, with an OpenGL canvas on the left and two tabs of
 * controls on the right: one tab picks a player model, shows or hides its parts and chooses head
 * and body animations, the other sets the data folder and the multisampling level. The constructor
 * first lays out every widget, then loads the stored configuration, creates the canvas with the
 * stored sample count and indexes the stored folder. Widget listeners forward each change to a
 * small apply method, which pushes it onto the canvas's current model and returns early while no
 * model is loaded. Choosing or refreshing a folder rebuilds the shared resource index, stores the
 * folder only when the head animation is found in it, and then reloads the selected model. The
 * config object is shared by the constructor, the folder methods and the multisampling handler,
 * and each save failure is passed to exitWithMessage.
 */
package it.oblalor.javagl.etm.gui;

import com.l2fprod.common.swing.JDirectoryChooser;

import it.oblalor.javagl.awt.BaseFrame;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;

/**
 * Top-level frame that owns the display canvas, the folder chooser and the loaded configuration
 * for as long as the window exists. main creates it on the Swing event thread, and the public
 * methods expose the speed sliders and the skeleton box and turn the tabs on and off.
 */
public class MainGui extends BaseFrame implements EtmWindowListener {

    /**
     * Directory picker for the data folder, created once in the constructor and reused by
     * browsePk3, which points it at the stored folder again before each showing. It is never
     * assigned if the configuration or the canvas fails to load, because the constructor's try
     * block stops before reaching it.
     */
    private JDirectoryChooser pk3Chooser;

    /**
     * OpenGL view that draws the player model. It is built in the constructor with the
     * multisampling level read from config and is given this frame. Every apply method and
     * applyPlayerModel reach the model only through it.
     */
    private EtmDisplay gameCanvas;

    /**
     * Persistent settings with two keys: "antiAlias", the multisampling level written as text and
     * read back as an int, and "pk3Path", the data folder. Loaded once in the constructor and
     * written by saveAntiAlias, setPk3Path and exitWithError.
     */
    private EtmConfig config;

    /**
     * The widgets are built first, because the configuration steps below select an item in
     * antiAliasBox and add the canvas into canvasPanel, and both must already exist by then.
     */
    public MainGui() {
        setIconImage(new ImageIcon(IoUtils.getResource("/res/et.png")).getImage());
        initComponents();
        // Runs after initComponents has called pack, so the frame is centered on the screen using
        // its final size; null means relative to the screen, not to another component.
        setLocationRelativeTo(null);

        try {
            // Config has to be loaded before antiAliasBox is touched: setSelectedItem below fires
            // the box's action listener, which runs saveAntiAlias and writes through config, so a
            // still-null config would fail at that point.
            config = EtmConfig.loadDefault();

            // Maps the stored level onto both the canvas argument and the combo selection. Only 2,
            // 4, 8 and 16 are matched; any other stored number, for example 3, leaves antiAlias at
            // 0 and the box on its first entry, "none". A stored 4 gives antiAlias 4 and selects
            // "4x", and the listener then saves "4" back.
            int antiAlias = 0;
            if (config.getInt("antiAlias", 0) == 2)
            {
                antiAlias = 2;
                antiAliasBox.setSelectedItem("2x");
            }

            if (config.getInt("antiAlias", 0) == 4)
            {
                antiAlias = 4;
                antiAliasBox.setSelectedItem("4x");
            }

            if (config.getInt("antiAlias", 0) == 8)
            {
                antiAlias = 8;
                antiAliasBox.setSelectedItem("8x");
            }

            if (config.getInt("antiAlias", 0) == 16)
            {
                antiAlias = 16;
                antiAliasBox.setSelectedItem("16x");
            }

            // The sample count chosen above goes into the canvas here and cannot change later
            // without a new window. If this throws LWJGLException, the catch below reports it and
            // the remaining steps, including creating the chooser, are skipped.
            gameCanvas = new EtmDisplay(this, antiAlias);
            // "Center" is BorderLayout's center constraint, so the canvas takes the whole of
            // canvasPanel.
            canvasPanel.add("Center", gameCanvas);

            // Trimmed so that a stored value made only of whitespace counts as empty and skips the
            // indexing step at the end of this block.
            String pk3Path = config.getString("pk3Path", "").trim();

            pk3Chooser = new JDirectoryChooser();
            pk3Chooser.setDialogTitle("Select your 'etmain' - folder ...");
            // Only the starting folder; browsePk3 sets it again from config before each showing,
            // and hiding the create-folder button limits the user to existing folders.
            pk3Chooser.setCurrentDirectory(new File(pk3Path));
            pk3Chooser.setShowingCreateDirectory(false);

            // Indexes the stored folder with an empty prefix. Unlike setPk3Path, there is no
            // reset, no indexing of "data/sys" and no check for the head animation at this point.
            if (pk3Path.length() > 0)
                ResourceIndex.indexDirectory(pk3Path, "");
        } catch (IOException e) {
            // Each failure gets its own message: an IOException from the try block is reported as
            // a configuration problem and a LWJGLException as a canvas problem.
            exitWithMessage("can't load Configuration", e);
        } catch (LWJGLException e) {
            exitWithMessage("can't create OpenGL Canvas", e);
        }
    }

    /**
     * The body slider runs from 0 (the JSlider default minimum) to 200 and starts at 100, so its
     * value is a percentage: 50 is shown to the user as "Speed: 50 %", 200 as "Speed: 200 %".
     */
    public final int getBodySpeed() {
        return bodySpeedSlider.getValue();
    }

    /**
     * Same 0 to 200 percentage scale as getBodySpeed, read from the head animation slider.
     */
    public final int getHeadSpeed() {
        return headSpeedSlider.getValue();
    }

    /**
     * Read on demand: skeletonCheck has no listener, so a toggle has effect only when a caller
     * next asks through this getter.
     */
    public final boolean isSkeleton() {
        return skeletonCheck.isSelected();
    }

    /**
     * Acts only on LWJGLException: it alerts the user, then writes "0" to "antiAlias" and saves,
     * so the next constructor run reads level 0 and builds the canvas without multisampling. Any
     * other throwable makes the method return without doing anything.
     */
    public final void exitWithError(Throwable th) {
        if (th instanceof LWJGLException)
        {
            try {
                // Sys.alert is LWJGL's native message box; it is shown before the config is
                // written, so the user sees it even if the save that follows throws.
                Sys.alert("OpenGL Error", "Can't create Canvas.\nMultisampling has been disabled.");

                config.setString("antiAlias", "0");
                config.save();
            } catch (IOException e) {
                exitWithMessage("can't save Configuration", e);
            }
        }
    }

    /**
     * Turns both tabs off; startup is the only method here that turns them back on.
     */
    public final void shutdown() {
        setPanelEnabled(modelTab, false);
        setPanelEnabled(settingsTab, false);
    }

    /**
     * Called once the display is up. The model tab is enabled only when the head animation is
     * indexed, and the settings tab is always enabled so that a different folder can still be
     * chosen.
     */
    public final void startup() {
        setPanelEnabled(modelTab, EtmDisplay.hasHeadAnimation());
        setPanelEnabled(settingsTab, true);

        // Pushes the current check box and combo states onto the newly set up scene. Each apply
        // method returns early when getModel() gives null.
        applyHead();
        applyHelmet();
        applyBackpack();
        applyBodyAnim();
        applyHeadAnim();

        // The counters show real numbers only when the head animation is indexed; otherwise they
        // show "-".
        if (EtmDisplay.hasHeadAnimation())
        {
            // Each count is turned into label text by joining it with an empty string.
            localFilesCountLabel.setText("" + ResourceIndex.countLocalFiles());
            archivedCountLabel.setText("" + ResourceIndex.countArchivedFiles());
            archivesCountLabel.setText("" + ResourceIndex.getArchiveCount());
        }
        else
        {
            localFilesCountLabel.setText("-");
            archivedCountLabel.setText("-");
            archivesCountLabel.setText("-");
        }
    }

    /**
     * Rebuilds the resource index for a new data folder. The order matters: reset drops the old
     * entries, then the bundled "data/sys" folder is indexed under the "sys/" prefix, then the
     * chosen folder with no prefix, and only after that is the head animation looked up in the new
     * index. browsePk3 and reloadPk3 both end here.
     */
    public final void setPk3Path(String pk3Path) {

        ResourceIndex.reset();

        ResourceIndex.indexDirectory("data/sys", "sys/");
        ResourceIndex.indexDirectory(pk3Path, "");

        try {
            // The path is kept only if the new index holds the head animation. Otherwise the index
            // falls back to the "sys/" entries alone and the stored path is cleared.
            if (EtmDisplay.hasHeadAnimation())
            {
                config.setString("pk3Path", pk3Path);
                // Saved only in this branch, so this method writes a folder to disk only once the
                // head animation has been found in it.
                config.save();
            }
            else
            {
                // Rebuilding from scratch with the bundled entries alone leaves nothing from the
                // rejected folder in the index.
                ResourceIndex.reset();
                ResourceIndex.indexDirectory("data/sys", "sys/");

                config.setString("pk3Path", "");
            }
        } catch (IOException e) {
            exitWithMessage("can't save Configuration", e);
        }

        // Runs after either branch, so the selected model is reloaded from whichever index was
        // kept, and the resource loader is started if it is not already running.
        applyPlayerModel();
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {
        // All widgets are created up front so that the layout code further down can refer to any
        // of them, whatever order the panels are set up in.
        rootPanel = new JPanel();
        canvasPanel = new JPanel();
        tabsHolder = new JPanel();
        tabbedPane = new JTabbedPane();
        modelTab = new JPanel();
        modelPanel = new JPanel();
        modelBox = new JComboBox<>();
        skeletonCheck = new JCheckBox();
        helmetCheck = new JCheckBox();
        backpackCheck = new JCheckBox();
        headCheck = new JCheckBox();
        headAnimPanel = new JPanel();
        headAnimBox = new JComboBox<>();
        headSpeedSlider = new JSlider();
        headSpeedLabel = new JLabel();
        bodyAnimPanel = new JPanel();
        bodyAnimBox = new JComboBox<>();
        bodySpeedSlider = new JSlider();
        bodySpeedLabel = new JLabel();
        settingsTab = new JPanel();
        pk3Panel = new JPanel();
        browseButton = new JButton();
        refreshButton = new JButton();
        localFilesLabel = new JLabel();
        localFilesCountLabel = new JLabel();
        archivesCountLabel = new JLabel();
        archivesLabel = new JLabel();
        archivedFilesLabel = new JLabel();
        archivedCountLabel = new JLabel();
        displayPanel = new JPanel();
        antiAliasBox = new JComboBox<>();
        multisampleLabel = new JLabel();
        restartLabel = new JLabel();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // With EXIT_ON_CLOSE set just above, closing this window ends the whole application, not
        // only the frame.
        setTitle("Enemy Territory : etMod version 0.1");

        //======== canvasPanel ========
        {
            // BorderLayout lets the canvas that the constructor adds at the center fill the whole
            // panel.
            canvasPanel.setLayout(new BorderLayout());
        }

        //======== tabbedPane ========
        {
            tabbedPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            tabbedPane.setFont(new Font("SansSerif", Font.BOLD, 12));

            //======== modelTab ========
            {

                //======== modelPanel ========
                {
                    modelPanel.setBorder(BorderFactory.createTitledBorder(null, " Player Model ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.BOLD, 12)));

                    //---- modelBox ----
                    modelBox.setFont(new Font("SansSerif", Font.BOLD, 12));
                    // The list has ten entries, so ten visible rows open it without a scroll bar.
                    modelBox.setMaximumRowCount(10);
                    // Each entry is exactly two words, side then class. applyPlayerModel splits on
                    // whitespace and lowercases both words, so "Axis Medic" loads as ("axis",
                    // "medic"). A new entry must keep this two-word form or token[1] will not
                    // exist. The first entry, "Allied CvOps", is the initial selection.
                    modelBox.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Allied CvOps",
                        "Allied Engineer",
                        "Allied FieldOps",
                        "Allied Medic",
                        "Allied Soldier",
                        "Axis CvOps",
                        "Axis Engineer",
                        "Axis FieldOps",
                        "Axis Medic",
                        "Axis Soldier"
                    }));
                    // Every selection, including picking the same entry again, fires this and
                    // reloads the model through the canvas.
                    modelBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyPlayerModel();
                        }
                    });

                    //---- skeletonCheck ----
                    skeletonCheck.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    skeletonCheck.setText(" Skeleton");
                    skeletonCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                    // The zero border, zero margin and no focus keep the four check boxes compact
                    // in their two-by-two grid and keep keyboard focus off them; the same settings
                    // are repeated for each box.
                    skeletonCheck.setFocusable(false);
                    skeletonCheck.setMargin(new Insets(0, 0, 0, 0));

                    //---- helmetCheck ----
                    helmetCheck.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    // Starts selected; startup calls applyHelmet, so on first display the model's
                    // mouth tag and everything under it are shown.
                    helmetCheck.setSelected(true);
                    helmetCheck.setText(" Helmet");
                    helmetCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                    helmetCheck.setFocusable(false);
                    helmetCheck.setMargin(new Insets(0, 0, 0, 0));
                    // Applies the change at once to the current model; with no model loaded it
                    // does nothing, and startup applies the box's state later.
                    helmetCheck.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyHelmet();
                        }
                    });

                    //---- backpackCheck ----
                    backpackCheck.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    // Starts selected; applyBackpack maps this box onto the model's back tag and
                    // its children.
                    backpackCheck.setSelected(true);
                    backpackCheck.setText(" Backpack");
                    backpackCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                    backpackCheck.setFocusable(false);
                    backpackCheck.setMargin(new Insets(0, 0, 0, 0));
                    // Applies the change at once through applyBackpack, subject to the same null
                    // checks on the model and the tag.
                    backpackCheck.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyBackpack();
                        }
                    });

                    //---- headCheck ----
                    headCheck.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    // Starts selected; applyHead maps this box onto the model's head part alone,
                    // not its children.
                    headCheck.setSelected(true);
                    headCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                    headCheck.setFocusable(false);
                    headCheck.setText(" Head");
                    headCheck.setMargin(new Insets(0, 0, 0, 0));
                    // Applies the change at once through applyHead.
                    headCheck.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyHead();
                        }
                    });

                    // Horizontally, the model box spans the panel and the check boxes sit in two
                    // columns below it: head over helmet on the left, skeleton over backpack on
                    // the right. Each column prefers 83 or 77 pixels and can stretch.
                    GroupLayout modelPanelLayout = new GroupLayout(modelPanel);
                    modelPanel.setLayout(modelPanelLayout);
                    modelPanelLayout.setHorizontalGroup(
                        modelPanelLayout.createParallelGroup()
                            .add(modelPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(modelPanelLayout.createParallelGroup()
                                    .add(modelBox, 0, 166, Short.MAX_VALUE)
                                    .add(GroupLayout.TRAILING, modelPanelLayout.createSequentialGroup()
                                        .add(modelPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                            .add(GroupLayout.LEADING, helmetCheck, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                            .add(headCheck, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(modelPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                            .add(skeletonCheck, GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE)
                                            .add(GroupLayout.LEADING, backpackCheck, GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE))))
                                .addContainerGap())
                    );
                    // Vertically, a fixed 10-pixel gap separates the model box from the first row
                    // of check boxes, each row is aligned on the text baseline, and any leftover
                    // height goes below the last row.
                    modelPanelLayout.setVerticalGroup(
                        modelPanelLayout.createParallelGroup()
                            .add(modelPanelLayout.createSequentialGroup()
                                .add(modelBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .add(10, 10, 10)
                                .add(modelPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(headCheck)
                                    .add(skeletonCheck))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(modelPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(helmetCheck)
                                    .add(backpackCheck))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    );
                }

                //======== headAnimPanel ========
                {
                    headAnimPanel.setBorder(BorderFactory.createTitledBorder(null, " Head Animation ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.BOLD, 12)));

                    //---- headAnimBox ----
                    headAnimBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    // Twenty visible rows are more than the eighteen entries, so this list also
                    // opens without scrolling.
                    headAnimBox.setMaximumRowCount(20);
                    // Entries are passed as they are to the model's playHeadAnimation. The first
                    // one, "hd_idle1", is selected when the box is created, so it is the one
                    // startup plays first.
                    headAnimBox.setModel(new DefaultComboBoxModel<>(new String[] {
                        "hd_idle1",
                        "hd_idle2",
                        "hd_idle3",
                        "hd_idle4",
                        "hd_idle5",
                        "hd_idle6",
                        "hd_idle7",
                        "hd_idle8",
                        "hd_damaged_idle1",
                        "hd_damaged_idle2",
                        "hd_damaged_idle3",
                        "hd_left",
                        "hd_right",
                        "hd_attack",
                        "hd_attack_end",
                        "hd_pain1",
                        "hd_pain2",
                        "smile"
                    }));
                    // Plays the newly selected head animation at once through applyHeadAnim; with
                    // no model loaded it does nothing.
                    headAnimBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyHeadAnim();
                        }
                    });

                    //---- headSpeedSlider ----
                    headSpeedSlider.setMaximum(200);
                    // The slider runs 0 to 200 and starts at 100. The label below is given
                    // matching text by hand, because the change listener runs only when the value
                    // changes later.
                    headSpeedSlider.setValue(100);
                    // Only the label changes here; the speed itself reaches callers through
                    // getHeadSpeed.
                    headSpeedSlider.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            updateHeadSpeedLabel();
                        }
                    });

                    //---- headSpeedLabel ----
                    headSpeedLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    headSpeedLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    // Must agree with the slider's starting value of 100.
                    headSpeedLabel.setText("Speed: 100 %");

                    // The box, slider and label are stacked at full panel width, each preferring
                    // 166 pixels, and the slider's height is fixed at 33.
                    GroupLayout headAnimPanelLayout = new GroupLayout(headAnimPanel);
                    headAnimPanel.setLayout(headAnimPanelLayout);
                    headAnimPanelLayout.setHorizontalGroup(
                        headAnimPanelLayout.createParallelGroup()
                            .add(headAnimPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(headAnimPanelLayout.createParallelGroup()
                                    .add(headSpeedSlider, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                                    .add(headAnimBox, 0, 166, Short.MAX_VALUE)
                                    .add(headSpeedLabel, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                                .addContainerGap())
                    );
                    headAnimPanelLayout.setVerticalGroup(
                        headAnimPanelLayout.createParallelGroup()
                            .add(headAnimPanelLayout.createSequentialGroup()
                                .add(headAnimBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(headSpeedSlider, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(headSpeedLabel))
                    );
                }

                //======== bodyAnimPanel ========
                {
                    bodyAnimPanel.setBorder(BorderFactory.createTitledBorder(null, " Body Animation ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.BOLD, 12)));

                    //---- bodyAnimBox ----
                    bodyAnimBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    // Twenty visible rows; this list is far longer, so it scrolls.
                    bodyAnimBox.setMaximumRowCount(20);
                    // Entries go unchanged to the model's playBodyAnimation. The first,
                    // "relaxed_idle_no", is selected when the box is created and is the one
                    // startup plays first.
                    bodyAnimBox.setModel(new DefaultComboBoxModel<>(new String[] {
                        "relaxed_idle_no",
                        "death_machinegun_1",
                        "dead_machinegun_1",
                        "death_rifle_head_2",
                        "death_machinegun_2",
                        "dead_machinegun_2",
                        "death_gut",
                        "dead_gut",
                        "death_machinegun_3",
                        "wounded_idle_1",
                        "revive",
                        "stand_binoculars",
                        "stand_radio",
                        "pain_head",
                        "pain_chest",
                        "pain_gut",
                        "pain_groin",
                        "pain_shoulderr",
                        "pain_shoulderl",
                        "pain_kneer",
                        "pain_kneel",
                        "pain_daze",
                        "pain_fire",
                        "pain_cr_head",
                        "pain_cr_shoulderr",
                        "pain_cr_shoulderl",
                        "relaxed_idle_2h_1",
                        "relaxed_idle_1h_1",
                        "relaxed_walk_2h_1",
                        "relaxed_walk_2h_2",
                        "relaxed_walk_1h_1",
                        "relaxed_walk_1h_2",
                        "relaxed_walk_no",
                        "alert_idle_2h",
                        "alert_idle_1h",
                        "alert_walk_2h",
                        "alert_walk_1h",
                        "alert_run_2h",
                        "alert_run_1h",
                        "alert_run_no",
                        "alert_crch_2h",
                        "alert_crch_1h",
                        "alert_crchidle_2h",
                        "alert_crchidle_1h",
                        "alert_bk_2h",
                        "alert_bk_1h",
                        "alert_crbk_1h",
                        "alert_crbk_2h",
                        "alert_strafe_1h_r",
                        "alert_strafe_1h_l",
                        "firing_crch_2h",
                        "firing_crch_1h",
                        "firing_run_2h",
                        "firing_run_1h",
                        "firing_bk_2h",
                        "firing_bk_1h",
                        "firing_crbk_1h",
                        "firing_crbk_2h",
                        "firing_strafe_2h_r",
                        "firing_strafe_2h_l",
                        "firing_strafe_1h_r",
                        "firing_strafe_1h_l",
                        "raise_machinegun",
                        "stand_machinegun",
                        "firing_machinegun",
                        "reload_machinegun",
                        "reload_machinegun_cr",
                        "raise_pistola",
                        "raise_pistolb",
                        "stand_pistola",
                        "firing_pistola_1",
                        "firing_pistola_2",
                        "reload_pistol",
                        "reload_pistol_cr",
                        "stand_pistolb",
                        "firing_pistolb_1",
                        "firing_pistolb_2",
                        "raise_rifle",
                        "stand_rifle",
                        "firing_rifle",
                        "reload_rifle",
                        "firing_rifle2",
                        "raise_grenade",
                        "stand_grenade",
                        "firing_grenadeb",
                        "firing_grenadea",
                        "stand_mg42",
                        "firing_mg42",
                        "turn_l_mg42",
                        "turn_r_mg42",
                        "raise_knife",
                        "stand_knife",
                        "firing_knifea",
                        "drop",
                        "climb_up",
                        "climb_dis",
                        "climb_start",
                        "climb_down",
                        "jump_1step_2h",
                        "jump_1step_1h",
                        "jump_nostep_1h",
                        "swim_2h",
                        "swim_1h",
                        "turn_1h_r",
                        "turn_machinegun_r",
                        "turn_crch_r",
                        "turn_crch_l",
                        "medic_revive",
                        "eng_hammer_firing",
                        "eng_construction",
                        "raise_panzer",
                        "stand_panzer",
                        "firing_panzer",
                        "reload_panzer",
                        "raise_binoculars",
                        "firing_pliers",
                        "firing_syringe",
                        "raise_medpack",
                        "stand_medpack",
                        "run_medpack",
                        "raise_sniper",
                        "alert_run_srifle",
                        "alert_crch_srifle",
                        "alert_crchidle_srifle",
                        "alert_bk_srifle",
                        "alert_crbk_srifle",
                        "firing_crch_srifle",
                        "firing_run_srifle",
                        "firing_bk_srifle",
                        "firing_srifle",
                        "raise_srifle",
                        "stand_srifle",
                        "reload_srifle",
                        "tools",
                        "tunning_radio_in",
                        "tunning_radio",
                        "nazi_salute",
                        "base_frame",
                        "attach_silencer",
                        "detach_silencer",
                        "reload_grenlauncher",
                        "stand_grenlauncher",
                        "firing_grenlauncher",
                        "raise_grenlauncher",
                        "detach_grenlauncher",
                        "stand_mobilemg42",
                        "firing_mobilemg42",
                        "reload_mobilemg42",
                        "raise_mobilemg42",
                        "mortar_reload",
                        "mortar_deployed",
                        "mortar_fire",
                        "mortar_drop_dep",
                        "mortar_raise_dep",
                        "mortar_drop",
                        "satchel_remote_raise",
                        "satchel_remote_stand",
                        "satchel_remote_fire",
                        "satchel_remote_drop",
                        "self_inject",
                        "prone_crawl",
                        "prone_crawl_bk",
                        "prone_pistol_switch",
                        "prone_pistol_fire",
                        "prone_pistol_reload",
                        "prone_pistol_idle",
                        "prone_rifle_switch",
                        "prone_rifle_fire",
                        "prone_rifle_reload",
                        "prone_rifle_idle",
                        "prone_rifle_sswitch",
                        "prone_rifle_sidle",
                        "prone_rifle_sfire",
                        "prone_mg_switch",
                        "prone_mg_fire",
                        "prone_mg_reload",
                        "prone_mg_idle",
                        "prone_mg42_switch",
                        "prone_mg42_fire",
                        "prone_mg42_reload",
                        "prone_mg42_idle",
                        "prone_panzor_switch",
                        "prone_panzor_idle",
                        "prone_grenade_switch",
                        "prone_grenade_fire",
                        "prone_grenade_idle",
                        "prone_poke_switch",
                        "prone_poke_fire",
                        "prone_poke_idle",
                        "prone_knife_switch",
                        "prone_knife_attack",
                        "prone_knife_idle",
                        "prone_die1",
                        "prone_legs"
                    }));
                    // Plays the newly selected body animation at once through applyBodyAnim; with
                    // no model loaded it does nothing.
                    bodyAnimBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            applyBodyAnim();
                        }
                    });

                    //---- bodySpeedSlider ----
                    bodySpeedSlider.setMaximum(200);
                    // Same 0 to 200 range and starting value of 100 as the head slider, read by
                    // callers through getBodySpeed.
                    bodySpeedSlider.setValue(100);
                    // Keeps the label in step with the slider; the speed value is not pushed
                    // anywhere from here.
                    bodySpeedSlider.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            updateBodySpeedLabel();
                        }
                    });

                    //---- bodySpeedLabel ----
                    bodySpeedLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    bodySpeedLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    // Must agree with the slider's starting value of 100.
                    bodySpeedLabel.setText("Speed: 100 %");

                    // Same stacked arrangement as the head panel: full-width box, a slider 33
                    // pixels high, then the label.
                    GroupLayout bodyAnimPanelLayout = new GroupLayout(bodyAnimPanel);
                    bodyAnimPanel.setLayout(bodyAnimPanelLayout);
                    bodyAnimPanelLayout.setHorizontalGroup(
                        bodyAnimPanelLayout.createParallelGroup()
                            .add(bodyAnimPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(bodyAnimPanelLayout.createParallelGroup()
                                    .add(bodySpeedSlider, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                                    .add(bodyAnimBox, 0, 166, Short.MAX_VALUE)
                                    .add(bodySpeedLabel, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                                .addContainerGap())
                    );
                    bodyAnimPanelLayout.setVerticalGroup(
                        bodyAnimPanelLayout.createParallelGroup()
                            .add(bodyAnimPanelLayout.createSequentialGroup()
                                .add(bodyAnimBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(bodySpeedSlider, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(bodySpeedLabel))
                    );
                }

                // Model, head animation and body animation panels share one column at full width;
                // vertically each keeps its preferred height, in that order, and any leftover
                // space is a trailing gap.
                GroupLayout modelTabLayout = new GroupLayout(modelTab);
                modelTab.setLayout(modelTabLayout);
                modelTabLayout.setHorizontalGroup(
                    modelTabLayout.createParallelGroup()
                        .add(modelTabLayout.createSequentialGroup()
                            .addContainerGap()
                            .add(modelTabLayout.createParallelGroup()
                                .add(headAnimPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(modelPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(bodyAnimPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addContainerGap())
                );
                modelTabLayout.setVerticalGroup(
                    modelTabLayout.createParallelGroup()
                        .add(modelTabLayout.createSequentialGroup()
                            .addContainerGap()
                            .add(modelPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(headAnimPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(bodyAnimPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
            }
            // Tab icons are looked up on the class path through getClass().getResource, unlike the
            // window icon, which is loaded through IoUtils.
            tabbedPane.addTab(" Model ", new ImageIcon(getClass().getResource("/res/tabs/model.png")), modelTab);

            //======== settingsTab ========
            {
                settingsTab.setFont(new Font("SansSerif", Font.PLAIN, 10));

                //======== pk3Panel ========
                {
                    pk3Panel.setBorder(BorderFactory.createTitledBorder(null, " PK3 Path ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.BOLD, 12)));

                    //---- browseButton ----
                    browseButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    browseButton.setText("browse");
                    // Opens the folder chooser; a confirmed choice goes through setPk3Path.
                    browseButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            browsePk3();
                        }
                    });

                    //---- refreshButton ----
                    refreshButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    refreshButton.setText("refresh");
                    // Re-indexes the folder already stored in config without asking for a new one.
                    refreshButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            reloadPk3();
                        }
                    });

                    //---- localFilesLabel ----
                    localFilesLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    localFilesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                    localFilesLabel.setText("Local Files:");

                    //---- localFilesCountLabel ----
                    localFilesCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    localFilesCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    // The counters start at "0". startup replaces them with real counts or "-",
                    // and reloadPk3 shows "busy" until they are written again.
                    localFilesCountLabel.setText("0");

                    //---- archivesCountLabel ----
                    archivesCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    archivesCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    archivesCountLabel.setText("0");

                    //---- archivesLabel ----
                    archivesLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    archivesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                    archivesLabel.setText("Archives:");

                    //---- archivedFilesLabel ----
                    archivedFilesLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    archivedFilesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                    archivedFilesLabel.setText("Archived Files:");

                    //---- archivedCountLabel ----
                    archivedCountLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    archivedCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    archivedCountLabel.setText("0");

                    // Browse and refresh share the top row, pushed apart by a gap of at least 22
                    // pixels that can stretch. Below it are three label-and-count rows: local
                    // files, archives, archived files, with right-aligned labels at 102 pixels and
                    // centered counts at 58.
                    GroupLayout pk3PanelLayout = new GroupLayout(pk3Panel);
                    pk3Panel.setLayout(pk3PanelLayout);
                    pk3PanelLayout.setHorizontalGroup(
                        pk3PanelLayout.createParallelGroup()
                            .add(pk3PanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pk3PanelLayout.createParallelGroup()
                                    .add(pk3PanelLayout.createSequentialGroup()
                                        .add(browseButton)
                                        .addPreferredGap(LayoutStyle.RELATED, 22, Short.MAX_VALUE)
                                        .add(refreshButton))
                                    .add(pk3PanelLayout.createSequentialGroup()
                                        .add(pk3PanelLayout.createParallelGroup()
                                            .add(archivedFilesLabel, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                                            .add(localFilesLabel, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                                            .add(archivesLabel, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(pk3PanelLayout.createParallelGroup()
                                            .add(archivesCountLabel, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE)
                                            .add(localFilesCountLabel, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE)
                                            .add(archivedCountLabel, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE))))
                                .addContainerGap())
                    );
                    pk3PanelLayout.setVerticalGroup(
                        pk3PanelLayout.createParallelGroup()
                            .add(pk3PanelLayout.createSequentialGroup()
                                .add(pk3PanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(browseButton)
                                    .add(refreshButton))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pk3PanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(localFilesLabel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                                    .add(localFilesCountLabel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pk3PanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(archivesLabel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                                    .add(archivesCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pk3PanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                                    .add(archivedFilesLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(archivedCountLabel))
                                .addContainerGap())
                    );
                }

                //======== displayPanel ========
                {
                    displayPanel.setBorder(BorderFactory.createTitledBorder(null, " Display ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.BOLD, 12)));

                    //---- antiAliasBox ----
                    antiAliasBox.setFont(new Font("SansSerif", Font.BOLD, 12));
                    // These five strings must match the ones saveAntiAlias compares and the
                    // constructor selects; "none" matches no test and maps to 0.
                    antiAliasBox.setModel(new DefaultComboBoxModel<>(new String[] {
                        "none",
                        "2x",
                        "4x",
                        "8x",
                        "16x"
                    }));
                    antiAliasBox.setFocusable(false);
                    // Each selection is saved at once, but the level reaches the canvas only when
                    // the constructor next builds it, which is why restartLabel asks for a
                    // restart.
                    antiAliasBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            saveAntiAlias();
                        }
                    });

                    //---- multisampleLabel ----
                    multisampleLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    multisampleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                    multisampleLabel.setText("Multisampling:");

                    //---- restartLabel ----
                    restartLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    restartLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    restartLabel.setText("(Restart required)");

                    // The multisampling label and the box share the first row, and the restart
                    // note fills the row below at full width.
                    GroupLayout displayPanelLayout = new GroupLayout(displayPanel);
                    displayPanel.setLayout(displayPanelLayout);
                    displayPanelLayout.setHorizontalGroup(
                        displayPanelLayout.createParallelGroup()
                            .add(GroupLayout.TRAILING, displayPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(displayPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                    .add(GroupLayout.LEADING, restartLabel, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                                    .add(displayPanelLayout.createSequentialGroup()
                                        .add(multisampleLabel, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(antiAliasBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
                    );
                    displayPanelLayout.setVerticalGroup(
                        displayPanelLayout.createParallelGroup()
                            .add(displayPanelLayout.createSequentialGroup()
                                .add(displayPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                    .add(antiAliasBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .add(multisampleLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(restartLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
                                .addContainerGap())
                    );
                }

                // The folder panel sits above the display panel, which is fixed at 78 pixels high,
                // with a trailing gap of at least 156 pixels below.
                GroupLayout settingsTabLayout = new GroupLayout(settingsTab);
                settingsTab.setLayout(settingsTabLayout);
                settingsTabLayout.setHorizontalGroup(
                    settingsTabLayout.createParallelGroup()
                        .add(GroupLayout.TRAILING, settingsTabLayout.createSequentialGroup()
                            .addContainerGap()
                            .add(settingsTabLayout.createParallelGroup(GroupLayout.TRAILING)
                                .add(GroupLayout.LEADING, displayPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(GroupLayout.LEADING, pk3Panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addContainerGap())
                );
                settingsTabLayout.setVerticalGroup(
                    settingsTabLayout.createParallelGroup()
                        .add(settingsTabLayout.createSequentialGroup()
                            .addContainerGap()
                            .add(pk3Panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(displayPanel, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap(156, Short.MAX_VALUE))
                );
            }
            tabbedPane.addTab(" Settings ", new ImageIcon(getClass().getResource("/res/tabs/prefs.png")), settingsTab);
        }

        // tabsHolder gives the tabbed pane a preferred size of 229 by 417 pixels and lets it
        // stretch both ways.
        GroupLayout tabsHolderLayout = new GroupLayout(tabsHolder);
        tabsHolder.setLayout(tabsHolderLayout);
        tabsHolderLayout.setHorizontalGroup(
            tabsHolderLayout.createParallelGroup()
                .add(tabbedPane, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
        );
        tabsHolderLayout.setVerticalGroup(
            tabsHolderLayout.createParallelGroup()
                .add(tabbedPane, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
        );

        // The canvas sits on the left, preferring 257 pixels and stretching, and the tabs on the
        // right at their preferred width. The zero gap makes the two touch, and only the canvas
        // grows when the window widens.
        GroupLayout rootPanelLayout = new GroupLayout(rootPanel);
        rootPanel.setLayout(rootPanelLayout);
        rootPanelLayout.setHorizontalGroup(
            rootPanelLayout.createParallelGroup()
                .add(GroupLayout.TRAILING, rootPanelLayout.createSequentialGroup()
                    .add(canvasPanel, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE)
                    .add(0, 0, 0)
                    .add(tabsHolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        // Both columns stretch to the full height; the canvas prefers 417 pixels, and the trailing
        // gap of 0 adds no space below.
        rootPanelLayout.setVerticalGroup(
            rootPanelLayout.createParallelGroup()
                .add(GroupLayout.TRAILING, rootPanelLayout.createSequentialGroup()
                    .add(rootPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                        .add(GroupLayout.LEADING, tabsHolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(canvasPanel, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE))
                    .add(0, 0, 0))
        );

        // rootPanel fills the content pane in both directions.
        GroupLayout contentPaneLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
            contentPaneLayout.createParallelGroup()
                .add(rootPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        contentPaneLayout.setVerticalGroup(
            contentPaneLayout.createParallelGroup()
                .add(rootPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Sizes the frame from the preferred sizes above; the constructor centers it once this
        // returns.
        pack();
    }

    /**
     * Turns the box text into a sample count and stores it as text: "8x" gives 8 and stores "8",
     * "none" matches no test and stores "0". The canvas only picks the value up when the
     * constructor next runs.
     */
    private void saveAntiAlias() {
        try {
            // The cast holds because the box model contains only Strings; the trim means
            // surrounding spaces would not stop a match.
            String antiAliasText = ((String) antiAliasBox.getSelectedItem()).trim();

            int antiAlias = 0;

            if (antiAliasText.equals("2x"))
                antiAlias = 2;

            if (antiAliasText.equals("4x"))
                antiAlias = 4;

            if (antiAliasText.equals("8x"))
                antiAlias = 8;

            if (antiAliasText.equals("16x"))
                antiAlias = 16;

            config.setString("antiAlias", "" + antiAlias);
            config.save();
        } catch (IOException e) {
            exitWithMessage("can't save Configuration", e);
        }
    }

    /**
     * Shows "busy" in all three counters, then re-indexes the folder stored in config, not a newly
     * chosen one.
     */
    private void reloadPk3() {
        localFilesCountLabel.setText("busy");
        archivedCountLabel.setText("busy");
        archivesCountLabel.setText("busy");

        setPk3Path(config.getString("pk3Path", ""));
    }

    /**
     * Points the chooser at the stored folder, shows it over this frame and passes the absolute
     * path of the chosen folder to setPk3Path. Only CANCEL_OPTION is filtered out; any other
     * result goes ahead.
     */
    private void browsePk3() {
        pk3Chooser.setCurrentDirectory(new File(config.getString("pk3Path", "")));

        int result = pk3Chooser.showOpenDialog(this);

        if (result != JDirectoryChooser.CANCEL_OPTION)
            setPk3Path(pk3Chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Rewrites the label on every slider change, for example "Speed: 150 %" at value 150; the body
     * version below does the same.
     */
    private void updateHeadSpeedLabel() {
        headSpeedLabel.setText("Speed: " + headSpeedSlider.getValue() + " %");
    }

    private void updateBodySpeedLabel() {
        bodySpeedLabel.setText("Speed: " + bodySpeedSlider.getValue() + " %");
    }

    /**
     * Plays the selected body animation on the current model. The null check lets the listener
     * fire safely before any model is loaded; startup replays the selection afterwards.
     */
    private void applyBodyAnim() {
        if (gameCanvas.getModel() == null)
            return;

        gameCanvas.getModel().playBodyAnimation((String) bodyAnimBox.getSelectedItem());
    }

    /**
     * Head counterpart of applyBodyAnim, with the same early return while getModel() gives null.
     */
    private void applyHeadAnim() {
        if (gameCanvas.getModel() == null)
            return;

        gameCanvas.getModel().playHeadAnimation((String) headAnimBox.getSelectedItem());
    }

    /**
     * Two guards: no model, or a model with no head part, both leave it unchanged. The head uses
     * setVisible, while the helmet and backpack use setVisibleRecursive with true as the second
     * argument.
     */
    private void applyHead() {
        if (gameCanvas.getModel() == null)
            return;

        if (gameCanvas.getModel().getHead() != null)
            gameCanvas.getModel().getHead().setVisible(headCheck.isSelected());
    }

    /**
     * The backpack box drives the model's back tag and its children; a model without a back tag is
     * left as it is.
     */
    private void applyBackpack() {
        if (gameCanvas.getModel() == null)
            return;

        if (gameCanvas.getModel().getBackTag() != null)
            gameCanvas.getModel().getBackTag().setVisibleRecursive(backpackCheck.isSelected(), true);
    }

    /**
     * The helmet box drives the model's mouth tag and its children; a model without a mouth tag is
     * left as it is.
     */
    private void applyHelmet() {
        if (gameCanvas.getModel() == null)
            return;

        if (gameCanvas.getModel().getMouthTag() != null)
            gameCanvas.getModel().getMouthTag().setVisibleRecursive(helmetCheck.isSelected(), true);
    }

    /**
     * Splits the selected entry on whitespace and lowercases both words: "Allied FieldOps" becomes
     * ["Allied", "FieldOps"] and loads as ("allied", "fieldops"). This depends on every entry in
     * modelBox having two words.
     */
    private void applyPlayerModel() {
        String[] token = ((String) modelBox.getSelectedItem()).split("\\s+");

        gameCanvas.loadModel(token[0].toLowerCase(), token[1].toLowerCase());

        // The resource loader starts on the first model load; later calls find it running and skip
        // start.
        if (!gameCanvas.getResources().isRunning())
            gameCanvas.getResources().start();
    }

    /**
     * Creates and shows the window on the event dispatch thread, where Swing expects its
     * components to be built.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainGui().setVisible(true);
            }
        });
    }

    /**
     * Holds the canvas column and the tabs column side by side and fills the content pane.
     */
    private JPanel rootPanel;

    private JPanel canvasPanel;

    private JPanel tabsHolder;

    private JTabbedPane tabbedPane;

    /**
     * Enabled by startup only when the head animation is indexed, and disabled by shutdown.
     */
    private JPanel modelTab;

    private JPanel modelPanel;

    /**
     * Two-word "side class" entries that applyPlayerModel splits into the loadModel arguments.
     */
    private JComboBox<String> modelBox;

    /**
     * No listener; its state is read only through isSkeleton.
     */
    private JCheckBox skeletonCheck;

    private JCheckBox helmetCheck;

    private JCheckBox backpackCheck;

    private JCheckBox headCheck;

    private JPanel headAnimPanel;

    private JComboBox<String> headAnimBox;

    /**
     * 0 to 200 percent, starting at 100; read through getHeadSpeed.
     */
    private JSlider headSpeedSlider;

    private JLabel headSpeedLabel;

    private JPanel bodyAnimPanel;

    private JComboBox<String> bodyAnimBox;

    /**
     * 0 to 200 percent, starting at 100; read through getBodySpeed.
     */
    private JSlider bodySpeedSlider;

    private JLabel bodySpeedLabel;

    /**
     * Enabled whenever startup runs, so another folder can still be chosen; disabled by shutdown.
     */
    private JPanel settingsTab;

    private JPanel pk3Panel;

    private JButton browseButton;

    private JButton refreshButton;

    private JLabel localFilesLabel;

    /**
     * Together with the next three labels, shows "0" at first, then a count from ResourceIndex,
     * "-" or "busy" as startup and reloadPk3 set them.
     */
    private JLabel localFilesCountLabel;

    private JLabel archivesCountLabel;

    private JLabel archivesLabel;

    private JLabel archivedFilesLabel;

    private JLabel archivedCountLabel;

    private JPanel displayPanel;

    /**
     * Five multisampling choices; each change is saved to config at once by saveAntiAlias.
     */
    private JComboBox<String> antiAliasBox;

    private JLabel multisampleLabel;

    private JLabel restartLabel;
}
