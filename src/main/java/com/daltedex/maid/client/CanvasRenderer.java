/*
 * Draws canvas nodes onto a GuiGraphics with sprites cut from the CanvasArt texture: either a full
 * node (tiled frame, coloured header, title, field labels) or a compact pill with a title or a
 * scaled name plate, plus the port dots drawn separately by nodePorts. The node method picks the
 * mode from node.compact and page.contentReduced() and delegates to the body, header, title and
 * plate helpers. In compact mode it temporarily rewrites the node's position, size and title so
 * the shared helpers draw in a translated local space, then restores them. The blitHorizontal and
 * blitVertical helpers tile texture strips across any length for all of these.
 */
package com.daltedex.maid.client;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 节点绘制：外框（精灵裁切）、彩色头部、标题/字段标签或名牌、小节点模式、引脚圆点。
 */
final class CanvasRenderer {
    /**
     * Opaque white as ARGB, used for the title text and the editing cursor.
     */
    private static final int TITLE_COLOR = 0xFFFFFFFF;

    private CanvasRenderer() {
    }

    // ==== 节点绘制：外框 + 头部 + 标题/字段标签（精灵裁切） ====
    static void node(ReminderCanvasPage page, GuiGraphics graphics, ReminderCanvasPage.NodeView node, double mx, double my) {
        ReminderCanvasPage.inside(mx, my, node.x, node.y, node.compact ? (int) Math.ceil(page.compactWorldWidth(node)) : node.width, node.compact ? (int) Math.ceil(page.compactWorldHeight(node)) : node.height);
        int textPad = 7;
        // The compact branch returns early, so the full-node drawing below never runs for compact
        // nodes.
        if (node.compact) {
            int width = page.compactScreenWidth(node);
            int height = page.compactScreenHeight(node);
            graphics.pose().pushPose();
            // The pose is shifted to the node's origin, so the helpers below, which draw relative
            // to node.x and node.y, must see zero coordinates.
            graphics.pose().translate(node.x, node.y, 0.0D);
            // 暂时把节点坐标/尺寸换成局部的小节点尺寸，绘制后还原
            int oldX = node.x;
            int oldY = node.y;
            int oldWidth = node.width;
            int oldHeight = node.height;
            String oldTitle = node.title;
            node.x = 0;
            node.y = 0;
            node.width = width;
            node.height = height;
            // The title is shortened to fit 34 pixels less than the pill's width.
            node.title = page.compactTitle(oldTitle, width - 34);
            smallNode(graphics, node);
            if (page.contentReduced() && !node.id.equals(page.editingNodeId())) {
                namePlate(page, graphics, node, node.y + 2, node.height - 4.0D);
            } else {
                nodeTitle(page, graphics, node, node.x + CanvasMetrics.COMPACT_TITLE_INSET, node.y + CanvasMetrics.COMPACT_TITLE_INSET);
            }
            // Every rewritten field is restored before the pose is popped, so later callers see
            // the node's real world coordinates and full title.
            node.x = oldX;
            node.y = oldY;
            node.width = oldWidth;
            node.height = oldHeight;
            node.title = oldTitle;
            graphics.pose().popPose();
            return;
        }
        nodeBody(graphics, node);
        nodeHeader(graphics, node);
        if (page.contentReduced()) {
            if (node.id.equals(page.editingNodeId())) {
                nodeTitle(page, graphics, node, node.x + textPad, node.y + 7);
            } else {
                namePlate(page, graphics, node, node.y + CanvasMetrics.NODE_HEADER_H, node.height - CanvasMetrics.NODE_HEADER_H);
            }
            // Both full-mode paths draw the same 6x6 icon 12 pixels in from the right edge, level
            // with the title.
            graphics.blit(CanvasArt.TEXTURE, node.x + node.width - 12, node.y + 7, 224.0F, 31.0F, 6, 6, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
            return;
        }
        nodeTitle(page, graphics, node, node.x + textPad, node.y + 7);
        graphics.blit(CanvasArt.TEXTURE, node.x + node.width - 12, node.y + 7, 224.0F, 31.0F, 6, 6, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
        for (ReminderCanvasPage.FieldLabel label : node.fieldLabels) {
            // Field labels are placed at node.y plus each label's own y offset, so their vertical
            // layout comes from the FieldLabel values.
            graphics.drawString(page.stewardScreen().uiFont(), label.text(), node.x + textPad, node.y + label.y(), CanvasArt.SLOT_TEXT, false);
        }
    }

    /**
     * Draws the compact pill: a 2-pixel left cap, a tiled centre, a 2-pixel right cap, a 1-pixel
     * bottom strip and the toggle icon, with art columns offset from the node type's compactArtX.
     */
    static void smallNode(GuiGraphics graphics, ReminderCanvasPage.NodeView node) {
        int artU = node.nodeType.compactArtX();
        int baseY = node.y;
        // Height is raised to at least COMPACT_HEADER_H; the caps start one pixel down and are two
        // pixels shorter than that height.
        int height = Math.max(CanvasMetrics.COMPACT_HEADER_H, node.height);
        int centerHeight = Math.max(1, height - 1);
        int capHeight = Math.max(1, height - 2);
        // The centre width leaves room for the two 2-pixel caps and clamps to zero for nodes
        // narrower than 4 pixels.
        int centerWidth = Math.max(0, node.width - 4);
        graphics.blit(CanvasArt.TEXTURE, node.x, baseY + 1, 2, capHeight, artU - 4, 94.0F, 2, 15, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
        CanvasRenderer.blitHorizontal(graphics, node.x + 2, baseY, centerWidth, centerHeight, artU, 93, 68, 16);
        graphics.blit(CanvasArt.TEXTURE, node.x + 2 + centerWidth, baseY + 1, 2, capHeight, artU + 70, 94.0F, 2, 15, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
        CanvasRenderer.blitHorizontal(graphics, node.x + 2, baseY + height - 1, centerWidth, 1, artU, 111, 68, 1);
        graphics.blit(CanvasArt.TEXTURE, compactToggleX(node.width), compactToggleY(), 234.0F, 31.0F, 6, 6, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
    }

    /**
     * While this node is being renamed the live editing text is drawn instead of the stored title;
     * a null title draws as an empty string.
     */
    static void nodeTitle(ReminderCanvasPage page, GuiGraphics graphics, ReminderCanvasPage.NodeView node, int x, int y) {
        String text = node.id.equals(page.editingNodeId()) ? page.editingNodeName() : node.title == null ? "" : node.title;
        Component title = Component.literal(text).withStyle(ChatFormatting.BOLD);
        if (node.id.equals(page.editingNodeId())) {
            // The cursor index is clamped to the text length, so a cursor past the end sits after
            // the last character; its x is the bold width of the text before it.
            String beforeCursor = text.substring(0, Math.min(page.editingNodeCursor(), text.length()));
            int cursorX = x + page.stewardScreen().uiFont().width(Component.literal(beforeCursor).withStyle(ChatFormatting.BOLD));
            graphics.drawString(page.stewardScreen().uiFont(), title, x, y, TITLE_COLOR, false);
            // 光标闪烁
            if (Util.getMillis() / 300L % 2L == 0L) {
                int cursorTop = y - 1;
                int cursorBottom = y + page.stewardScreen().uiFont().lineHeight + 1;
                graphics.fill(cursorX, cursorTop, cursorX + 1, cursorBottom, TITLE_COLOR);
            }
            return;
        }
        graphics.drawString(page.stewardScreen().uiFont(), title, x, y, TITLE_COLOR, false);
    }

    /**
     * Draws the title centred in the band starting at y with the given height, scaled to a target
     * on-screen size; blank titles, empty-width text or a non-positive band draw nothing.
     */
    static void namePlate(ReminderCanvasPage page, GuiGraphics graphics, ReminderCanvasPage.NodeView node, double y, double height) {
        String text = node.title == null ? "" : node.title.strip();
        if (text.isEmpty() || height <= 0.0D) {
            return;
        }
        double rawWidth = page.stewardScreen().uiFont().width(text);
        if (rawWidth <= 0.0D) {
            return;
        }
        // The zoom is floored at MIN_ZOOM so the divisions below stay bounded; 9.0 is used as the
        // unscaled line height.
        double zoom = Math.max(CanvasMetrics.MIN_ZOOM, page.viewZoom());
        double scale = CanvasMetrics.PLATE_SCREEN_LINE / (9.0D * zoom);
        // The preferred scale is capped to fit the node width less 8 and the band height less 6;
        // for example width 100, text width 46 and height 40 cap it at min(92/46, 34/9) = 2.
        scale = Math.min(scale, Math.min((node.width - 8.0D) / rawWidth, (height - 6.0D) / 9.0D));
        // The lower bound on screen size and then the floor of 1 win over the fit caps, so long
        // names may overflow the node rather than shrink below those limits.
        scale = Math.max(scale, CanvasMetrics.MIN_PLATE_SCREEN_LINE / (9.0D * zoom));
        scale = Math.max(1.0D, scale);
        double textW = rawWidth * scale;
        double textH = 9.0D * scale;
        // drawX and drawY centre the scaled text box inside the node width and the band, then the
        // pose is translated and scaled so the string is drawn at the origin.
        double drawX = node.x + (node.width - textW) / 2.0D;
        double drawY = y + (height - textH) / 2.0D;
        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0.0D);
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        graphics.drawString(page.stewardScreen().uiFont(), text, 0, 0, CanvasArt.TEXT, false);
        graphics.pose().popPose();
    }

    /**
     * Draws the node frame as a nine-slice: tiled top and bottom edges, tiled side edges, a tiled
     * 68x24 interior, and corners filled with fixed colours.
     */
    static void nodeBody(GuiGraphics graphics, ReminderCanvasPage.NodeView node) {
        int x1 = node.x;
        int y1 = node.y;
        int x2 = node.x + node.width;
        int y2 = node.y + node.height;
        int cornerSize = 5;
        int tileWidth = 68;
        int tileHeight = 24;
        // The edge lengths exclude both 5-pixel corners and clamp to zero for nodes smaller than
        // 10 pixels.
        int w = Math.max(0, node.width - cornerSize * 2);
        int h = Math.max(0, node.height - cornerSize * 2);
        CanvasRenderer.blitHorizontal(graphics, x1 + cornerSize, y1, w, cornerSize, 81, 3, tileWidth, cornerSize);
        CanvasRenderer.blitHorizontal(graphics, x1 + cornerSize, y2 - cornerSize, w, cornerSize, 81, 39, tileWidth, cornerSize);
        CanvasRenderer.blitVertical(graphics, x1, y1 + cornerSize, h, 73, 12, cornerSize, tileHeight);
        CanvasRenderer.blitVertical(graphics, x2 - cornerSize, y1 + cornerSize, h, 152, 12, cornerSize, tileHeight);
        int contentX1 = x1 + cornerSize;
        int contentY1 = y1 + cornerSize;
        int contentX2 = x2 - cornerSize;
        int contentY2 = y2 - cornerSize;
        int y = contentY1;
        // The interior is tiled in 68x24 steps, and the last tile in each row and column is
        // cropped; a 100-wide node has a 90-wide interior drawn as 68 plus 22.
        while (y < contentY2) {
            int segmentHeight = Math.min(tileHeight, contentY2 - y);
            int x = contentX1;
            while (x < contentX2) {
                int segmentWidth = Math.min(tileWidth, contentX2 - x);
                graphics.blit(CanvasArt.TEXTURE, x, y, segmentWidth, segmentHeight, 81.0F, 12.0F, segmentWidth, segmentHeight, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
                x += tileWidth;
            }
            y += tileHeight;
        }
        // Each corner is painted with flat fills of fixed colours instead of a sprite, split into
        // 2-pixel and 3-pixel bands.
        graphics.fill(x1, y1, x1 + cornerSize, y1 + cornerSize, -1119775);
        graphics.fill(x2 - cornerSize, y1, x2 - cornerSize + 2, y1 + cornerSize, -1385013);
        graphics.fill(x2 - cornerSize + 2, y1, x2, y1 + cornerSize, -5134181);
        graphics.fill(x1, y2 - cornerSize, x1 + cornerSize, y2 - cornerSize + 2, -1385013);
        graphics.fill(x1, y2 - cornerSize + 2, x1 + cornerSize, y2, -5134181);
        graphics.fill(x2 - cornerSize, y2 - cornerSize, x2 - cornerSize + 2, y2 - cornerSize + 2, -1385013);
        graphics.fill(x2 - cornerSize + 2, y2 - cornerSize, x2, y2, -5134181);
        graphics.fill(x2 - cornerSize, y2 - cornerSize + 2, x2 - cornerSize + 2, y2, -5134181);
    }

    /**
     * Draws the coloured header strip inset 3 pixels from the node's top-left, with 2-pixel end
     * caps around a centre 10 pixels narrower than the node and at least 1 wide.
     */
    static void nodeHeader(GuiGraphics graphics, ReminderCanvasPage.NodeView node) {
        int headerArtX = node.nodeType.headerArtX();
        int sideOffset = 3;
        int headerX = node.x + sideOffset;
        int headerY = node.y + sideOffset;
        int centreWidth = Math.max(1, node.width - 10);
        graphics.blit(CanvasArt.TEXTURE, headerX, headerY + 2, 2, 15, headerArtX - 4, 8.0F, 2, 15, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
        CanvasRenderer.blitHorizontal(graphics, headerX + 2, headerY, centreWidth, headerArtX, 6, 68, 17);
        graphics.blit(CanvasArt.TEXTURE, headerX + 2 + centreWidth, headerY + 2, headerArtX + 70, 8.0F, 2, 15, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
    }

    /**
     * Draws the input dot on the left edge (skipped for event nodes) and one dot per output port
     * on the right edge; the selected node uses a fixed colour, and a hovered port is enlarged by
     * 4.
     */
    static void nodePorts(ReminderCanvasPage page, GuiGraphics graphics, ReminderCanvasPage.NodeView node, ReminderCanvasPage.PortHit hoverPort) {
        // Compact ports are drawn in the pill's local space with a fixed size of 8, with their y
        // positions taken from the page's compact layout.
        if (node.compact) {
            int pillWidth = page.compactScreenWidth(node);
            graphics.pose().pushPose();
            graphics.pose().translate(node.x, node.y, 0.0D);
            int base = node.id.equals(page.selectedKey()) ? -11414 : node.color;
            int baseSize = 8;
            if (!node.event) {
                boolean hover = hoverPort != null && !hoverPort.output() && hoverPort.node().id.equals(node.id);
                int colour = hover ? -7675744 : base;
                int size = hover ? baseSize + 4 : baseSize;
                drawPort(graphics, 0, page.compactInputPortY(node), colour, size, false);
            }
            for (String port : node.outputPorts) {
                int py = page.compactOutputPortY(node, port);
                boolean hover = hoverPort != null && hoverPort.output() && hoverPort.node().id.equals(node.id) && hoverPort.port().equals(port);
                int colour = hover ? -7675744 : base;
                int size = hover ? baseSize + 4 : baseSize;
                drawPort(graphics, pillWidth, py, colour, size, true);
            }
            graphics.pose().popPose();
            return;
        }
        int base = node.id.equals(page.selectedKey()) ? -11414 : node.color;
        // Outside compact mode the size is divided by the zoom to give world units; assuming
        // MIN_ZOOM does not exceed these zooms, zoom 0.5 gives baseSize 4 and renderSize 8, and
        // zoom 0.25 gives baseSize 3 and renderSize 12.
        int baseSize = Math.max(3, (int) Math.round(8.0D * page.viewZoom()));
        int renderSize = Math.max(1, (int) Math.ceil(baseSize / Math.max(CanvasMetrics.MIN_ZOOM, page.viewZoom())));
        if (!node.event) {
            boolean hover = hoverPort != null && !hoverPort.output() && hoverPort.node().id.equals(node.id);
            int colour = hover ? -7675744 : base;
            int size = hover ? renderSize + 4 : renderSize;
            drawPort(graphics, node.x, node.y + node.inputY(), colour, size, false);
        }
        for (String port : node.outputPorts) {
            int py = node.y + node.outputY(port);
            boolean hover = hoverPort != null && hoverPort.output() && hoverPort.node().id.equals(node.id) && hoverPort.port().equals(port);
            int colour = hover ? -7675744 : base;
            int size = hover ? renderSize + 4 : renderSize;
            drawPort(graphics, node.x + node.width, py, colour, size, true);
            if (!node.compact && !page.contentReduced()) {
                String label = node.outputLabel(port);
                // Ports labelled "out" get no text; other labels are right-aligned 11 pixels
                // inside the right edge but never start left of node.x plus 6.
                if ("out".equals(label)) {
                    continue;
                }
                int labelWidth = page.stewardScreen().uiFont().width(label);
                int labelX = node.x + node.width - 7 - 4 - labelWidth;
                labelX = Math.max(node.x + 6, labelX);
                graphics.drawString(page.stewardScreen().uiFont(), label, labelX, py - 3, CanvasArt.TEXT_MUTED, false);
            }
        }
    }

    /**
     * Convenience overload that draws an output-style dot of size 7.
     */
    static void drawPort(GuiGraphics graphics, int x, int y, int color) {
        drawPort(graphics, x, y, color, 7, true);
    }

    static void drawPort(GuiGraphics graphics, int x, int y, int color, int size) {
        drawPort(graphics, x, y, color, size, true);
    }

    /**
     * The 9x9 dot sprite is always the same size; size only sets the square highlight drawn when
     * the colour is the hover colour, so size 12 gives start 6 and a 13x13 square centred on the
     * point.
     */
    static void drawPort(GuiGraphics graphics, int x, int y, int color, int size, boolean output) {
        int start = size / 2;
        // The hover colour forces the input sprite column whatever the direction.
        int baseU = color == -7675744 ? 123 : output ? 146 : 123;
        graphics.blit(CanvasArt.TEXTURE, x - 4, y - 4, baseU, 62.0F, 9, 9, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
        if (color == -7675744) {
            graphics.fill(x - start, y - start, x + start + 1, y + start + 1, 1430126485);
        }
    }

    static void blitHorizontal(GuiGraphics graphics, int x, int y, int width, int u, int v, int tileWidth, int tileHeight) {
        blitHorizontal(graphics, x, y, width, tileHeight, u, v, tileWidth, tileHeight);
    }

    /**
     * Tiles a texture strip across width, stretching it to displayHeight; 150 pixels of 68-wide
     * tiles draw as 69, 69 and 14 while advancing by 68, 68 and 14.
     */
    static void blitHorizontal(GuiGraphics graphics, int x, int y, int width, int displayHeight, int u, int v, int tileWidth, int tileHeight) {
        int xx = x;
        int remaining = width;
        while (remaining > 0) {
            int renderW = Math.min(tileWidth, remaining);
            // 非最后一段多画 1 像素，避免缩放时出现接缝
            int displayW = renderW + (remaining > renderW ? 1 : 0);
            graphics.blit(CanvasArt.TEXTURE, xx, y, displayW, displayHeight, u, v, renderW, tileHeight, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
            xx += renderW;
            remaining -= renderW;
        }
    }

    /**
     * Vertical counterpart of blitHorizontal, drawn at the tile's own width with the same 1-pixel
     * overlap on every segment except the last.
     */
    static void blitVertical(GuiGraphics graphics, int x, int y, int height, int u, int v, int tileWidth, int tileHeight) {
        int yy = y;
        int remaining = height;
        while (remaining > 0) {
            int renderH = Math.min(tileHeight, remaining);
            int displayH = renderH + (remaining > renderH ? 1 : 0);
            graphics.blit(CanvasArt.TEXTURE, x, yy, tileWidth, displayH, u, v, tileWidth, renderH, CanvasArt.TEXTURE_WIDTH, CanvasArt.TEXTURE_HEIGHT);
            yy += renderH;
            remaining -= renderH;
        }
    }

    /**
     * Places the 6-wide toggle icon so its right edge sits 4 pixels in from the node's right;
     * width 80 gives x 70.
     */
    static int compactToggleX(int nodeWidth) {
        return nodeWidth - 4 - 6;
    }

    static int compactToggleY() {
        return 4;
    }
}
