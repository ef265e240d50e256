/*
 * Builds the browser's menu bar from one BrowserActions instance, grouping its shared actions into
 * View, Go and Debug menus. The toggles appear as check box items and the anti-aliasing levels as
 * one radio group.
 */
package de.lorvivia.webbrowser;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Represents the menu bar for browser containing the actions.
 *
 */
public class BrowserMenuBar extends JMenuBar {

    public BrowserMenuBar(BrowserActions actions) {
        final JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic('V');
        final JMenu goMenu = new JMenu("Go");
        goMenu.setMnemonic('G');
        final JMenu debugMenu = new JMenu("Debug");
        // 'U' is used because 'D' is already the mnemonic of the DOM inspector and Decrease
        // actions.
        debugMenu.setMnemonic('U');

        viewMenu.add(actions.refresh);
        viewMenu.add(actions.reload);
        viewMenu.addSeparator();

        final JMenu text_size = new JMenu("Text Size");
        text_size.setMnemonic('T');
        text_size.add(actions.increase_font);
        text_size.add(actions.decrease_font);
        text_size.addSeparator();
        text_size.add(actions.reset_font);
        viewMenu.add(text_size);
        viewMenu.addSeparator();
        // The check box shows the print preview state, and clicking it runs the action that
        // switches the mode.
        viewMenu.add(new JCheckBoxMenuItem(actions.print_preview));
        add(viewMenu);

        goMenu.add(actions.forward);
        goMenu.add(actions.backward);

        goMenu.addSeparator();
        goMenu.add(actions.goHome);
        add(goMenu);

        final JMenu debugShow = new JMenu("Show");
        debugShow.setMnemonic('S');
        debugShow.add(new JCheckBoxMenuItem(actions.boxOutlinesAction));
        debugShow.add(new JCheckBoxMenuItem(actions.lineBoxOutlinesAction));
        debugShow.add(new JCheckBoxMenuItem(actions.inlineBoxesAction));
        debugShow.add(new JCheckBoxMenuItem(actions.fontMetricsAction));
        debugMenu.add(debugShow);

        final JMenu anti = new JMenu("Anti Aliasing");

        final ButtonGroup aaLevelGroup = new ButtonGroup();

        // The numbers are smoothing thresholds handed to the text renderer.
        actions.addAntiAliasLevel(anti, aaLevelGroup, "None", -1);
        // setSelected only marks Low as checked in the group; it does not run the action.
        actions.addAntiAliasLevel(anti, aaLevelGroup, "Low", 25).setSelected(true);
        actions.addAntiAliasLevel(anti, aaLevelGroup, "Medium", 12);
        actions.addAntiAliasLevel(anti, aaLevelGroup, "High", 0);

        debugMenu.add(anti);
        debugMenu.add(actions.showDOMInspectorAction);

        add(debugMenu);
    }
}
