/*
 * Checks DraggableTabbedPane.moveTab on panes built from one-letter titles, comparing the joined
 * titles after each move.
 */
package com.jediterm.ui;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DraggableTabbedPaneTest {

  static DraggableTabbedPane tabs(String... titles) {
    DraggableTabbedPane pane = new DraggableTabbedPane(SwingConstants.TOP);
    for (String title : titles) {
      pane.addTab(title, new JLabel(title));
    }
    return pane;
  }

  static String titles(DraggableTabbedPane pane) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pane.getTabCount(); i++) {
      sb.append(pane.getTitleAt(i));
    }
    return sb.toString();
  }

  @Test
  void tabDroppedOnAnotherTakesItsPlace() {
    DraggableTabbedPane right = tabs("A", "B", "C");
    right.moveTab(0, 1);
    assertEquals("BAC", titles(right));
    // The selection follows the moved tab: A was selected as the first tab added and ends up at
    // index 1.
    assertEquals(1, right.getSelectedIndex());

    DraggableTabbedPane toEnd = tabs("A", "B", "C");
    // The target index is where the tab ends up: moving from 0 to 2 gives BCA.
    toEnd.moveTab(0, 2);
    assertEquals("BCA", titles(toEnd));

    DraggableTabbedPane left = tabs("A", "B", "C");
    left.moveTab(2, 0);
    assertEquals("CAB", titles(left));
  }

  @Test
  void invalidMoveChangesNothing() {
    DraggableTabbedPane pane = tabs("A", "B");
    // Out-of-range indices and a move onto the same index must leave the order as it was.
    pane.moveTab(0, 5);
    pane.moveTab(-1, 0);
    pane.moveTab(1, 1);
    assertEquals("AB", titles(pane));
  }
}
