/*
 * Shows a collapsible tree node: a header row showing the label, followed by the child items held
 * by ItemGroup. The children count toward height, painting and clicks only while the node is
 * expanded. Rows passed to handleClick and paint are pixel rows measured from the top of this
 * node, and the header takes the first rows.
 */
package com.obtevio.view;

import com.obtevio.util.CommonUtil;

import javax.microedition.lcdui.Graphics;

public final class GroupNode extends ItemGroup {
   private WrappedTextItem headerRow;
   private String label;
   private boolean expanded;
   private int width;
   private int indent;

   public GroupNode(String label, int width) {
      // Children are drawn shifted right by this amount, so nested nodes step further in at each
      // level.
      this.indent = CommonUtil.getDoubleCharWidth(Renderable.font);
      this.label = label;
      this.width = width;
      this.headerRow = new WrappedTextItem(label, 0, -1, 0xFF921B, this.width, 0);
   }

   public final String getLabel() {
      return this.label;
   }

   public final void setLabel(String label) {
      this.label = label;
      this.headerRow.setText(label);
   }

   public final void expand() {
      this.expanded = true;
   }

   public final void collapse() {
      this.expanded = false;
   }

   /**
    * A row inside the header toggles the node. A lower row goes to the child it falls in, and only
    * a nested GroupNode reacts to it.
    */
   public final void handleClick(int row) {
      if(row < this.headerRow.getHeight()) {
         if(this.expanded) {
            this.expanded = false;
         } else {
            this.expanded = true;
         }
      } else {
         Renderable child;
         int index = 0;
         // row is made relative to the child it falls in, counting each child's height
         for(row -= this.headerRow.getHeight(); row >= ((Renderable)this.items.elementAt(index)).getHeight(); ++index) {
            row -= ((Renderable)this.items.elementAt(index)).getHeight();
         }

         if((child = (Renderable)this.items.elementAt(index)) instanceof GroupNode) {
            ((GroupNode)child).handleClick(row);
         }

      }
   }

   public final int paint(Graphics graphics, int offset, int focus, int x, int y, int width, int maxY) {
      int headerHeight = this.headerRow.getHeight();
      // With a header 12 pixels high and an offset of 30, the header is skipped and the children
      // are painted from their own row 18. With an offset of 5, the header is drawn and the
      // children start from row 0.
      if(offset < headerHeight) {
         y = this.headerRow.paint(graphics, offset, focus, x, y, width, maxY);
         offset = headerHeight;
      }

      if(y < maxY && this.expanded) {
         y = super.paint(graphics, offset - headerHeight, focus - headerHeight, x + this.indent, y, width - this.indent, maxY);
      }

      return y;
   }

   public final int getHeight() {
      return this.expanded?super.getHeight() + this.headerRow.getHeight():this.headerRow.getHeight();
   }
}
