/*
 * Draws and drives a grid menu of image and label cells, with a vertical scrolling window and
 * keypad navigation. The constructor lays out the grid, wraps an optional message above it and
 * shows it. Showing makes it the static focused grid, and only that grid draws the frame around
 * its selected cell. handleKey moves selected and scrolls firstRow so the selection stays in the
 * window, and reports select-key presses and wrap-edge moves to the static listener through
 * onMenuAction. paint draws rows firstRow to firstRow + visibleRows - 1 over a background panel,
 * optionally clipped, and then restores the full-screen clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid {
   public String[] labels;
   public Image[] images;
   public int originX;
   public int originY;
   public int visibleRows;
   public int columns;
   public static MainGameCanvas listener;
   public int cellWidth;
   public int cellHeight;
   /**
    * Index of the highlighted cell in row-major order. It can run past itemCount on a partly
    * filled last row, which getSelected reports as -1.
    */
   int selected;
   /**
    * First row shown; the window covers visibleRows rows from here.
    */
   int firstRow;
   int rowCount;
   public boolean lightText;
   public boolean drawBackground;
   public String[] messageLines;
   public boolean clipped;
   int yOffset;
   public int itemCount;
   int tick;
   /**
    * The most recently shown grid; only it draws the selection frame.
    */
   static ItemGrid focused;
   public byte alignMode;
   int textColor;
   boolean visible;
   boolean wrap;
   int padding;
   /**
    * When set, images are placed in these rectangles, which are looked up by row rather than by
    * cell index.
    */
   int[] cellXs;
   int[] cellYs;
   int[] cellWidths;
   int[] cellHeights;
   boolean pulse;
   boolean centerOnShow;
   public String[] badges;

   static {
      Font.getFont(0, 1, 16);
   }

   public ItemGrid(String message, String[] labels, int x, int y, int visibleRows, int columns, int cellWidth) {
      this.lightText = true;
      this.drawBackground = true;
      this.textColor = 0;
      this.visible = false;
      this.padding = 2;
      this.centerOnShow = true;
      this.selected = -1;
      this.labels = labels;
      // initLayout resets cellWidth to 35, so the caller's width must be assigned after it; the
      // message wrapping below then uses the final width.
      this.initLayout(this.labels == null ? 0 : this.labels.length, x, y, visibleRows, columns);
      this.cellWidth = cellWidth;
      this.messageLines = null;
      if(message != null) {
         this.messageLines = MainGameCanvas.wrapText(message, this.gridWidth() - 16);
      }

      this.reset();
      this.show();
   }

   public final void centerHorizontally() {
      this.originX = (MainGameCanvas.screenWidth - this.gridWidth()) / 2;
   }

   public final void centerVertically() {
      this.originY = (MainGameCanvas.screenHeight - this.gridHeight()) / 2;
   }

   /**
    * Example: cellWidth 35 and 3 columns give 35 * 3 + 12 = 117.
    */
   private int gridWidth() {
      return this.cellWidth * this.columns + 12;
   }

   /**
    * Example: two message lines, cellHeight 22 and 4 visible rows give 28 + 88 + 16 = 132.
    */
   private int gridHeight() {
      int messageHeight = 0;
      if(this.messageLines != null) {
         messageHeight = 14 * this.messageLines.length;
      }

      return messageHeight + this.cellHeight * this.visibleRows + 16;
   }

   private void initLayout(int count, int x, int y, int rows, int cols) {
      this.originX = x;
      this.originY = y;
      this.visibleRows = rows;
      this.columns = cols;
      this.cellWidth = 35;
      this.cellHeight = 22;
      this.itemCount = count;
      // Number of rows needed to hold every item, rounded up
      this.rowCount = this.itemCount / this.columns;
      // Example: 7 items in 3 columns gives 7 / 3 = 2, and because 6 < 7 it rises to 3. A column
      // count of zero makes the division throw.
      if(this.rowCount * this.columns < this.itemCount) {
         ++this.rowCount;
      }

   }

   private void reset() {
      this.firstRow = 0;
      this.selected = 0;
   }

   /**
    * Passes only the index to onMenuAction; nothing is sent when no listener is set.
    */
   private void notifyListener(int direction, int index) {
      if(listener != null) {
         listener.onMenuAction(this, index);
      }
   }

   public final void show() {
      focused = this;
      this.setVisible(true);
   }

   public final void setVisible(boolean visible) {
      // Re-centres horizontally on every visibility change while centerOnShow holds, using the
      // current gridWidth.
      if(this.centerOnShow) {
         this.centerHorizontally();
      }

      this.visible = visible;
   }

   public final void paint(Graphics graphics) {
      if(this.visible) {
         // tick advances 70 per painted frame and restarts once past 10000. The pulse colour uses
         // tick % 255 for red and green, so tick 280 gives (25, 25, 0).
         this.tick += 70;
         if(this.tick > 10000) {
            this.tick = 0;
         }

         int messageHeight = this.messageLines == null?0:14 * this.messageLines.length + 2;
         if(this.drawBackground) {
            int extra = 8;
            // The panel is drawn slightly shorter when there are no rows, no columns or no labels.
            if(this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
               extra = 6;
            }

            MainGameCanvas.drawPanel(graphics, this.originX - 2, this.originY - 10, this.cellWidth * this.columns + 24, extra + messageHeight + this.cellHeight * this.visibleRows + 20);
         }

         if(this.messageLines != null) {
            graphics.setColor(16777215);

            for(int line = 0; line < this.messageLines.length; ++line) {
               graphics.drawString(this.messageLines[line], this.originX - 8, this.originY + line * 13 + 5, 20);
            }
         }

         if(this.clipped) {
            graphics.setClip(this.originX + 3, this.originY + 3, this.gridWidth() - 6, this.gridHeight() - 6);
         }

         // Only visibleRows rows are drawn, starting at firstRow. Cells with an index past the
         // image or label array get no image or label.
         for(int row = this.firstRow; row < this.firstRow + this.visibleRows; ++row) {
            for(int col = 0; col < this.columns; ++col) {
               int cellX = this.originX + this.cellWidth * col + 0;
               int cellY = this.originY + this.cellHeight * (row - this.firstRow) + 0;
               // Row-major cell index: row 2, column 1 with 3 columns gives index 7.
               int index = row * this.columns + col;
               if(this.images != null && index < this.images.length) {
                  if(this.cellXs == null) {
                     // Regular grid layout
                     graphics.setColor(0);
                     // The cell background is filled black, shrunk by padding, and the image is
                     // then centred on it.
                     graphics.fillRect(cellX + 0 + 5, cellY + messageHeight - this.yOffset + 5, this.cellWidth - this.padding, this.cellHeight - this.padding);
                     if(this.images[index] != null) {
                        MainGameCanvas.drawImage(graphics, this.images[index],
                              cellX + 0 + 5 + (this.cellWidth - this.images[index].getWidth() - 1) / 2,
                              cellY + messageHeight - this.yOffset + 5 + (this.cellHeight - this.images[index].getHeight() - 1) / 2);
                     }

                     if(this.selected == index && focused == this) {
                        if(this.pulse) {
                           graphics.setColor(this.tick % 255, this.tick % 255, 0);
                        } else {
                           graphics.setColor(16776960);
                        }

                        graphics.drawRoundRect(cellX + 0 + 4, cellY + messageHeight - this.yOffset + 4, this.cellWidth, this.cellHeight, 3, 3);
                     }
                  } else {
                     // Custom per-row cell rectangles
                     if(this.images[index] != null) {
                        MainGameCanvas.drawImage(graphics, this.images[index],
                              this.cellXs[row] + (this.cellWidths[row] - this.images[index].getWidth() - 1) / 2 + 1,
                              this.cellYs[row] + (this.cellHeights[row] - this.images[index].getHeight()) / 2 + 1);
                     }

                     if(this.selected == index && focused == this) {
                        if(this.pulse) {
                           graphics.setColor(this.tick % 255, this.tick % 255, 0);
                           graphics.drawRoundRect(this.cellXs[row] - 1, this.cellYs[row] - 1, this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
                        } else {
                           graphics.setColor(16776960);
                        }

                        graphics.drawRoundRect(this.cellXs[row], this.cellYs[row], this.cellWidths[row], this.cellHeights[row], 3, 3);
                     }
                  }
               }

               if(this.labels != null && index < this.labels.length) {
                  int textOffset = 0;
                  if(this.clipped) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(10059776);
                  }

                  // alignMode 1 centres the label across the whole grid width. With 3 columns of
                  // 35 and a 45-pixel label this gives (105 - 45) / 2 - 5 = 25.
                  if(this.alignMode == 1) {
                     textOffset = (this.cellWidth * this.columns - MainGameCanvas.measureWidth(this.labels[index], MainGameCanvas.smallFont)) / 2 - 5;
                  }

                  // Of the colours set here, the selected label ends up red and the others
                  // textColor, and white overrides both when lightText is false.
                  if(this.selected == index) {
                     graphics.setColor(16711680);
                  } else {
                     graphics.setColor(this.textColor);
                  }

                  if(!this.lightText) {
                     graphics.setColor(16777215);
                  }

                  if(this.alignMode == 1) {
                     textOffset = (this.cellWidth * this.columns - MainGameCanvas.measureWidth(this.labels[index], MainGameCanvas.smallFont)) / 2 - 5;
                  }

                  graphics.drawString(this.labels[index], cellX + 0 + 9 + textOffset + 5, cellY + messageHeight - this.yOffset + 8, 20);
               }

               // The badge for the selected cell is drawn 16 pixels above the cell's top, shifted
               // by the message height.
               if(this.selected == row * this.columns + col && this.badges != null) {
                  MainGameCanvas.drawOutlinedString(graphics, this.badges[row * this.columns + col], cellX, cellY + messageHeight - 16, 0, 16777215);
               }
            }
         }

         // Resets the clip to the full screen so that later drawing is not confined to the grid.
         graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
      }
   }

   /**
    * Returns -1 when there are no items or the selection lies past the last item, for example
    * index 8 of 7 items, which the right key can reach.
    */
   public final int getSelected() {
      return this.itemCount > 0 && this.selected < this.itemCount?this.selected:-1;
   }

   public final void handleKey(int key) {
      int code = Math.abs(key);
      // With lightText false the grid ignores every key, including select.
      if(!this.lightText) {
         return;
      }

      // The select key is reported before any movement for the same code.
      if(MainGameCanvas.isSelectKey(code) && this.getSelected() >= 0) {
         this.notifyListener(0, this.getSelected());
      }

      switch(code) {
      // Up (game action or key 2)
      case 1:
      case 50:
         if(this.rowCount > 1) {
            // Scrolls up once the selected row is within the upper half of the window. With 4
            // visible rows, that is when it sits at most 2 rows below firstRow.
            if(this.firstRow > 0 && this.selected / this.columns - this.firstRow <= this.visibleRows / 2) {
               --this.firstRow;
            }

            if(this.selected >= this.columns) {
               this.selected -= this.columns;
            } else {
               // With wrap set the selection stops at the top edge. Otherwise it jumps to the last
               // item and scrolls the window to the bottom.
               if(this.wrap) {
                  break;
               }

               this.selected = this.itemCount - 1;
               if(this.visibleRows > this.rowCount) {
                  this.firstRow = 0;
               } else {
                  this.firstRow = this.rowCount - this.visibleRows;
               }
            }
         }
         break;
      // Left (game action or key 4)
      case 2:
      case 52:
         if(this.columns > 1) {
            // With wrap set, moving left from cell 0 or off a row's left edge keeps the selection
            // and tells the listener instead.
            if(this.selected == 0 && this.wrap) {
               this.notifyListener(-1, 0);
            }

            if(this.selected >= 1) {
               --this.selected;
               // Example with 3 columns: selected 3 becomes 2, which is in column 2, so it is put
               // back to 3.
               if(this.wrap && this.selected % this.columns == this.columns - 1) {
                  ++this.selected;
                  this.notifyListener(-1, 0);
               }
            } else {
               if(this.wrap) {
                  break;
               }

               this.selected = this.itemCount - 1;
               this.firstRow = Math.max(0, this.rowCount - this.visibleRows);
            }
         }
         break;
      // Right (game action or key 6)
      case 5:
      case 54:
         if(this.columns > 1) {
            // The bound is the last cell of the full grid, which can exceed itemCount - 1 when the
            // last row is partial. Past it, the selection returns to 0 unless wrap is set.
            if(this.selected < this.rowCount * this.columns - 1) {
               ++this.selected;
               // With wrap set, stepping onto the first column of a new row is undone and reported
               // to the listener.
               if(this.wrap && this.selected % this.columns == 0) {
                  --this.selected;
                  this.notifyListener(-2, 0);
               }
            } else {
               if(this.wrap) {
                  break;
               }

               this.selected = 0;
               this.firstRow = 0;
            }
         }
         break;
      // Down (game action or key 8)
      case 6:
      case 56:
         if(this.rowCount > 1) {
            // Scrolls down when rows remain below the window and the selected row is at or past
            // the window's middle.
            if(this.rowCount - this.firstRow > this.visibleRows && this.selected / this.columns - this.firstRow >= this.visibleRows / 2) {
               ++this.firstRow;
            }

            if(this.selected < (this.rowCount - 1) * this.columns) {
               this.selected += this.columns;
            } else {
               // With wrap set the bottom edge stops the selection. Otherwise it returns to the
               // first cell and the top row.
               if(this.wrap) {
                  break;
               }

               this.selected = 0;
               this.firstRow = 0;
            }
         }
      }

   }
}
