package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Vehicle objects fill several roles here: a font (glyphData, fontImageIndex), a track holding
 * triangles in neighborObjects and vertices in childList, and probes whose count and currentIndex
 * are a position, altitude2 a triangle index (-1 for none) and animState a height.
 */
public final class Vehicle implements PlayerListener {

    public static MIDlet midlet;
    public static String statusText = "";
    private int transitionPhase;
    private int phaseStart;
    private Vehicle partner;
    private int contactCount;
    public Vehicle[] wheels;
    public short[] waypoints;
    public int bumpX;
    public boolean dirtyFlag;
    public int brakeTime;
    public short gear;
    public short[] activeLine;
    public short selectedIndex;
    public int count;
    public short[] altLine;
    public short offsetX;
    public int currentIndex;
    public String[] lines;
    public GameCanvas world;
    public boolean visible;
    public char[] charWidths;
    public Mesh shadowMesh;
    public int[] bestTimes;
    public Vehicle[] neighborObjects;
    public boolean enabled;
    public Vehicle[] childList;
    public int timer;
    public int stage;
    public int lapCount;
    public boolean finished;
    public int heading2;
    public int[] lapSplits;
    public int posX;
    public int posZ;
    public int velZ;
    public int pendingAction;
    public String objectsFile;
    public int lateralVel;
    public int bounceTimer;
    public int fixedX;
    public int sceneryModel;
    public int sideImpact;
    public int animState;
    public int overlayModel;
    public int forwardVel;
    public int velX;
    public int scaleShift;

    public void drawString(String text, int start, int length, int x, int y, int anchor) {
        int width = measureText(text, start, length);
        int height = getFontHeight();
        // Anchor bits: 1 centres horizontally, 2 right-aligns, 4 centres vertically, 8
        // bottom-aligns. Bit 1 wins over 2 and 4 over 8, and with none set x,y is the top-left.
        if ((anchor & 1) != 0) {
            width >>= 1;
            x -= width;
        } else if ((anchor & 2) != 0) {
            x -= width;
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 8) != 0) {
                y -= height;
            }
        } else {
            height >>= 1;
            y -= height;
        }
        boolean flag;
        if (this.currentIndex < 0) {
            flag = false;
        } else {
            flag = true;
        }
        GameCanvas.checkAssert(flag, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 120);
        boolean flag1;
        if (overlayModel >= 0) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        GameCanvas.checkAssert(flag1, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 121);
        int savedIndex = this.currentIndex;
        // resolve the font's image through the resource table
        int base = overlayModel + 1;
        // The low half of resources[fontImageIndex+1], plus 2, names an entry; its high half names
        // a slot, and that slot's high half is the image.
        int entry = (short) ((world.cameraTrackData[base] & 0xffff) >> 0) + 2;
        int imageSlot = (short) ((world.cameraTrackData[entry] & ~0xffff) >> 16) + 0;
        short image = (short) ((world.cameraTrackData[imageSlot] & ~0xffff) >> 16);
        int end = start + length;
        for (; start < end; start++) {
            // each glyph record is 10 bytes after a 6 byte header
            int glyph = 6 + text.charAt(start) * 10;
            // Fields are big-endian pairs of chars masked to 8 bits: 2 y offset, 4 advance, 5
            // height, 6 source x, 8 source y. 'A' (65) starts at 656, so its source x comes from
            // 662 and 663.
            int srcX = (charWidths[glyph + 6] & 0xff) << 8 | charWidths[glyph + 6 + 1] & 0xff;
            int srcY = (charWidths[glyph + 8] & 0xff) << 8 | charWidths[glyph + 8 + 1] & 0xff;
            int advance = charWidths[glyph + 4];
            char glyphHeight = charWidths[glyph + 5];
            int offsetY = (charWidths[glyph + 2] & 0xff) << 8 | charWidths[glyph + 2 + 1] & 0xff;
            if ('"' == text.charAt(start)) {
                offsetY += 0;
            }
            if ('\'' == text.charAt(start)) {
                offsetY += 4;
            }
            if ('\u008e' == text.charAt(start)) {
                advance += 10;
            }
            if ('$' == text.charAt(start)) {
                offsetY += 2;
            }
            // Subtracting the source position from the pen puts that sheet corner at the pen, and
            // an advance-by-height cell is drawn.
            world.drawClippedImage(image, x - srcX * 1, y - srcY * 1 + offsetY * 1, x, y + offsetY * 1, advance * 1, glyphHeight * 1, false);
            x += advance + 0;
        }
    }

    public void drawWrapped(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstLine, int lastLine) {
        int line = 0;
        int end = start + length;
        // Vertical anchoring is applied once to the whole block measured by measureWrapped. Bits 4
        // and 8 are then cleared so drawString aligns each line only horizontally.
        if ((anchor & 0xc) != 0) {
            int blockHeight = measureWrapped(text, start, length, maxWidth, lineSpacing);
            if ((anchor & 4) == 0) {
                if ((anchor & 8) != 0) {
                    y -= blockHeight;
                }
            } else {
                blockHeight >>= 1;
                y -= blockHeight;
            }
            anchor = anchor & 3 | 0;
        }
        while (true) {
            // Spaces, '=' and '>' at a line start are skipped and never drawn.
            if (start < end && (text.charAt(start) == ' ' || text.charAt(start) == '=' || text.charAt(start) == '>')) {
                start++;
                continue;
            }
            if (start >= end) {
                return;
            }
            int breakPos = findTokenEnd(text, start, end);
            // A break followed by '!', '.' or '?' moves to the next break, keeping the mark on the
            // line of the word before it.
            if (breakPos + 1 < end) {
                int next = breakPos + 1;
                if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                    breakPos = findTokenEnd(text, next, end);
                }
            }
            int lineEnd;
            // The line grows break by break while the text up to the next break fits. lineEnd is
            // the last break that fitted.
            do {
                lineEnd = breakPos;
                if (lineEnd >= end - 1) {
                    break;
                }
                breakPos = findTokenEnd(text, lineEnd + 1, end);
                if (breakPos + 1 < end) {
                    int next = breakPos + 1;
                    if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                        breakPos = findTokenEnd(text, next, end);
                    }
                }
            } while (measureText(text, start, breakPos - start) <= maxWidth);
            // A single word wider than maxWidth is cut character by character, and the assertion
            // fires if nothing fits.
            while (measureText(text, start, lineEnd - start) > maxWidth) {
                boolean flag;
                if (--lineEnd > start) {
                    flag = true;
                } else {
                    flag = false;
                }
                GameCanvas.checkAssert(flag, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 532);
            }
            int trimmed;
            // drop trailing spaces of the line
            for (trimmed = lineEnd; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--) {}
            // A line that is empty after trimming ends the whole text.
            if (start >= trimmed) {
                break;
            }
            // A firstLine or lastLine of -1 draws every line. Lines outside the range are counted
            // but take no vertical space.
            if (firstLine == -1 || lastLine == -1 || line >= firstLine && line <= lastLine) {
                drawString(text, start, trimmed - start, x, y, anchor);
                y += getFontHeight() * 1 + lineSpacing;
            }
            if (++line > lastLine && lastLine != -1) {
                return;
            }
            // Resuming at the untrimmed end is fine because trailing spaces are skipped as leading
            // ones.
            start = lineEnd;
        }
    }

    public int countWrappedLines(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int lines = 0;
        int end = start + length;
        if ((anchor & 0xc) != 0) {
            // Only the side effect of setting maxLineWidth is kept.
            measureWrapped(text, start, length, maxWidth, lineSpacing);
        }
        while (true) {
            if (start < end && text.charAt(start) == ' ') {
                start++;
                continue;
            }
            if (start >= end) {
                return lines;
            }
            // Breaks here are found at spaces directly; only the punctuation step uses findTokenEnd.
            int breakPos = GameCanvas.findChar(text, start, end, ' ');
            if (breakPos + 1 < end) {
                int next = breakPos + 1;
                if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                    breakPos = findTokenEnd(text, next, end);
                }
            }
            int lineEnd;
            do {
                lineEnd = breakPos;
                if (lineEnd >= end - 1) {
                    break;
                }
                breakPos = GameCanvas.findChar(text, lineEnd + 1, end, ' ');
                if (breakPos + 1 < end) {
                    int next = breakPos + 1;
                    if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                        breakPos = findTokenEnd(text, next, end);
                    }
                }
            } while (measureText(text, start, breakPos - start) <= maxWidth);
            while (measureText(text, start, lineEnd - start) > maxWidth) {
                boolean flag;
                if (--lineEnd <= start) {
                    flag = false;
                } else {
                    flag = true;
                }
                GameCanvas.checkAssert(flag, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 398);
            }
            int trimmed;
            // drop trailing spaces of the line
            for (trimmed = lineEnd; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--) {}
            if (start >= trimmed) {
                break;
            }
            start = lineEnd;
            getFontHeight();
            lines++;
        }
        return lines;
    }

    // returns the height of the wrapped text and stores its widest line in maxLineWidth
    private int measureWrapped(String text, int start, int length, int maxWidth, int lineSpacing) {
        int end = start + length;
        lapCount = 0;
        int total = 0;
        while (true) {
            int lineStart = start;
            if (lineStart < end && text.charAt(lineStart) == ' ') {
                start = lineStart + 1;
                continue;
            }
            if (lineStart >= end) {
                return total;
            }
            // Breaks fall only at spaces here, and '!', '.' and '?' get no special handling.
            int breakPos = GameCanvas.findChar(text, lineStart, end, ' ');
            do {
                start = breakPos;
                if (start >= end - 1) {
                    break;
                }
                breakPos = GameCanvas.findChar(text, start + 1, end, ' ');
            } while (measureText(text, lineStart, breakPos - lineStart) <= maxWidth);
            int width;
            while (true) {
                width = measureText(text, lineStart, start - lineStart);
                if (width <= maxWidth) {
                    break;
                }
                boolean flag;
                if (--start > lineStart) {
                    flag = true;
                } else {
                    flag = false;
                }
                GameCanvas.checkAssert(flag, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 303);
            }
            if (lapCount < width) {
                lapCount = width;
            }
            // Every line, the last included, adds lineSpacing: three lines of height 12 with
            // spacing 2 give 42.
            total += getFontHeight() + lineSpacing;
        }
    }

    // interpolates the height of the triangle's plane at the given point
    private int heightAt(int area, int x, int y) {
        Vehicle tri = childList[area];
        // Bit 15 of a vertex index is a direction flag and is masked off. Vertex coordinates in
        // offsetX and altitude2 and the height in gear are shifted by 8 to match x and y.
        Vehicle p0 = neighborObjects[tri.activeLine[0] & 0x7fff];
        Vehicle p1 = neighborObjects[tri.activeLine[1] & 0x7fff];
        Vehicle p2 = neighborObjects[tri.activeLine[2] & 0x7fff];
        long x2 = x - ((long) p0.gear << 8);
        long y2 = y - ((long) p0.selectedIndex << 8);
        long ey = (long) (p2.gear - p1.gear) << 8;
        long ex = (long) (p2.selectedIndex - p1.selectedIndex) << 8;
        long by = (long) (p1.gear - p0.gear) << 8;
        long bx = (long) (p1.selectedIndex - p0.selectedIndex) << 8;
        long min = (long) p0.offsetX << 8;
        long max = ey * bx - ex * by;
        // A zero determinant means a degenerate triangle, and the first vertex's height is
        // returned.
        if (max != 0L) {
            min += (long) (int) ((((long) (p2.offsetX - p1.offsetX) << 8) * (x2 * bx - y2 * by)
                    + ((long) (p1.offsetX - p0.offsetX) << 8) * (y2 * ey - x2 * ex)) / max);
        }
        return (int) min;
    }

    private void locateTriangle(int x, int y, Vehicle room) {
        // This stays -1 when none of the first carCount triangles contains the point. The room's
        // position and height are then left untouched here.
        room.selectedIndex = -1;
        for (int i = 0; i < stage; i++) {
            int j = 0;
            Vehicle tri = childList[i];
            for (; j < 3; j++) {
                int k;
                if (j >= 2) {
                    k = 0;
                } else {
                    k = j + 1;
                }
                Vehicle p0;
                Vehicle p1;
                boolean invert;
                // A negative vertex index marks an edge stored reversed: its ends are swapped and
                // the test flipped. A zero test value passes a forward edge and fails a reversed
                // one.
                if (tri.activeLine[j] < 0) {
                    p0 = neighborObjects[tri.activeLine[k] & 0x7fff];
                    p1 = neighborObjects[tri.activeLine[j] & 0x7fff];
                    invert = true;
                } else {
                    invert = false;
                    p0 = neighborObjects[tri.activeLine[j] & 0x7fff];
                    p1 = neighborObjects[tri.activeLine[k] & 0x7fff];
                }
                long edgeTest = (x - ((long) p0.gear << 8)) * ((long) (p1.selectedIndex - p0.selectedIndex) << 8)
                        + (y - ((long) p0.selectedIndex << 8)) * ((long) (p0.gear - p1.gear) << 8);
                if (!invert ? edgeTest > 0L : edgeTest <= 0L) {
                    break;
                }
            }
            if (j == 3) {
                room.selectedIndex = (short) i;
                room.count = toWorldX(x);
                room.currentIndex = toWorldY(y);
                room.animState = toWorldZ(heightAt(i, x, y));
                return;
            }
        }
    }

    public void slideOnTrack(int newX, int newZ, Vehicle room) {
        // Positions move into local units for the edge tests. They are converted back with
        // toWorldX and toWorldY only when a triangle holds the result.
        room.count = toLocalX(room.count);
        room.currentIndex = toLocalY(room.currentIndex);
        int posW = toLocalX(newX);
        int posH = toLocalY(newZ);
        short prevTri = room.selectedIndex;
        int prevEdgeIndex = -1;
        int bounceCount = 0;
        // At most seven passes (bounceCount 0 to 6) are made through triangle changes or slides.
        // If they run out, or the triangle is -1, locateTriangle does a full search for the end
        // position.
        while (bounceCount <= 6 && room.selectedIndex != -1) {
            Vehicle tri = childList[room.selectedIndex];
            int edgeIndex = 0;
            while (true) {
                if (edgeIndex < 3) {
                    int nextEdgeIndex;
                    if (edgeIndex >= 2) {
                        nextEdgeIndex = 0;
                    } else {
                        nextEdgeIndex = edgeIndex + 1;
                    }
                    Vehicle tri0;
                    Vehicle tri1;
                    boolean invert;
                    if (tri.activeLine[edgeIndex] < 0) {
                        tri0 = neighborObjects[tri.activeLine[nextEdgeIndex] & 0x7fff];
                        tri1 = neighborObjects[tri.activeLine[edgeIndex] & 0x7fff];
                        invert = true;
                    } else {
                        tri0 = neighborObjects[tri.activeLine[edgeIndex] & 0x7fff];
                        tri1 = neighborObjects[tri.activeLine[nextEdgeIndex] & 0x7fff];
                        invert = false;
                    }
                    long withinTriDist = (posW - ((long) tri0.gear << 8)) * ((long) (tri1.selectedIndex - tri0.selectedIndex) << 8)
                            + (posH - ((long) tri0.selectedIndex << 8)) * ((long) (tri0.gear - tri1.gear) << 8);
                    // target still on the inner side of this edge
                    if ((!invert || withinTriDist > 0L) && (invert || withinTriDist <= 0L)) {
                        edgeIndex++;
                        continue;
                    }
                    // (nextEdgeX, nextEdgeY) is the motion from the current position to the target
                    // turned a quarter turn. ey and ex tell which side of the path each edge end
                    // lies on, and withinEdge which side of the edge the current position is on.
                    // The edge counts as crossed when its ends straddle the path, or when the
                    // position is already outside.
                    int nextEdgeX = posH - room.currentIndex;
                    int nextEdgeY = room.count - posW;
                    long ey = (long) ((tri0.gear << 8) - room.count) * nextEdgeX + (long) ((tri0.selectedIndex << 8) - room.currentIndex) * nextEdgeY;
                    long ex = (long) ((tri1.gear << 8) - room.count) * nextEdgeX + (long) ((tri1.selectedIndex << 8) - room.currentIndex) * nextEdgeY;
                    long withinEdge = (room.count - ((long) tri0.gear << 8)) * ((long) (tri1.selectedIndex - tri0.selectedIndex) << 8)
                            + (room.currentIndex - ((long) tri0.selectedIndex << 8)) * ((long) (tri0.gear - tri1.gear) << 8);
                    boolean crosses;
                    if (invert) {
                        if (ey <= 0L && ex > 0L || withinEdge <= 0L) {
                            crosses = true;
                        } else {
                            crosses = false;
                        }
                    } else if (ey > 0L && ex <= 0L || withinEdge > 0L) {
                        crosses = true;
                    } else {
                        crosses = false;
                    }
                    if (!crosses) {
                        edgeIndex++;
                        continue;
                    }
                    // A negative neighbour index, or a neighbour whose altitude2 flags share no
                    // bit with walkMask, acts as a wall. Otherwise the probe moves into the
                    // neighbour and retests from there.
                    short nextTriIndex = tri.altLine[edgeIndex];
                    if (nextTriIndex >= 0 && (childList[nextTriIndex].selectedIndex & this.timer) != 0) {
                        prevEdgeIndex = -1;
                        prevTri = room.selectedIndex;
                        room.selectedIndex = nextTriIndex;
                    } else {
                        // Hitting the same edge of the same triangle right after sliding along it
                        // is ignored, so the slid target is not pushed off that edge again.
                        if (prevEdgeIndex == edgeIndex && prevTri == room.selectedIndex) {
                            prevEdgeIndex = edgeIndex;
                            edgeIndex++;
                            continue;
                        }
                        if (prevEdgeIndex != -1 && prevTri == room.selectedIndex) {
                            // blocked on a second edge: stay where we are
                            posW = room.count;
                            edgeIndex = 3;
                            posH = room.currentIndex;
                        } else {
                            // slide the target along the blocking edge
                            long ux = (long) (tri1.gear - tri0.gear) << 8;
                            long uy = (long) (tri1.selectedIndex - tri0.selectedIndex) << 8;
                            long dlen = (uy * uy + ux * ux) * 4;
                            // Dividing by four times the squared edge length and multiplying by
                            // five moves the target 5/4 of its distance back across the edge line,
                            // so it ends slightly on the inner side rather than exactly on the
                            // edge.
                            long dist = (uy * (posW - (tri0.gear << 8)) - ux * (posH - (tri0.selectedIndex << 8))) * 5;
                            posW -= (int) (dist * uy / dlen);
                            posH += (int) (ux * dist / dlen);
                            prevEdgeIndex = edgeIndex;
                        }
                    }
                }
                // edgeIndex below 3 means the triangle changed or the target was slid, so the
                // outer loop retests. A value of 3 means every edge passed or the target was
                // pinned.
                if (edgeIndex != 3) {
                    bounceCount++;
                    break;
                }
                if (room.selectedIndex >= 0) {
                    room.count = toWorldX(posW);
                    room.currentIndex = toWorldY(posH);
                    room.animState = toWorldZ(heightAt(room.selectedIndex, posW, posH));
                    return;
                }
                return;
            }
        }
        locateTriangle(posW, posH, room);
    }

    private void updateWheels(int i) {
        int base = i * 5;
        int triSlot = base + 3;
        int xSlot = base + 0;
        int zSlot = base + 1;
        wheels[0].selectedIndex = waypoints[triSlot];
        // Waypoint records are five shorts: x at 0, z at 1, triangle at 3. For example, waypoint 2
        // uses entries 10, 11 and 13. x and z are shifted by 12 and z is negated, and all four
        // wheels start on the same point.
        wheels[0].count = waypoints[xSlot] << 12;
        wheels[0].currentIndex = -waypoints[zSlot] << 12;
        wheels[1].selectedIndex = waypoints[triSlot];
        wheels[1].count = waypoints[xSlot] << 12;
        wheels[1].currentIndex = -waypoints[zSlot] << 12;
        wheels[2].selectedIndex = waypoints[triSlot];
        wheels[2].count = waypoints[xSlot] << 12;
        wheels[2].currentIndex = -waypoints[zSlot] << 12;
        wheels[3].selectedIndex = waypoints[triSlot];
        wheels[3].count = waypoints[xSlot] << 12;
        wheels[3].currentIndex = -waypoints[zSlot] << 12;
        Vehicle camera = world.sectorMap;
        Vehicle wheel = wheels[0];
        String name = camera.objectsFile;
        // Height is sampled once for wheel 0 on sectorMap's track and copied to the others. With
        // triangle -1 the old height is kept.
        if (wheel.selectedIndex != -1) {
            wheel.animState = camera.toWorldZ(camera.heightAt(wheel.selectedIndex, camera.toLocalX(wheel.count), camera.toLocalY(wheel.currentIndex)));
        }
        wheels[1].animState = wheels[0].animState;
        wheels[2].animState = wheels[0].animState;
        wheels[3].animState = wheels[0].animState;
    }

    private void adjustWheels(int dt) {
        if (enabled) {
            int hRight = 0;
            int s = -world.sinInterpolated(heading2 >> 8);
            int c = -world.cosInterpolated(heading2 >> 8);
            // parent is a scratch probe that starts on one wheel and slides toward another; ending
            // anywhere but the target means that pair is blocked. Pairs 0-1 and 2-3 push in
            // opposite directions along one heading axis, and pairs 0-2 and 1-3 along the
            // perpendicular axis.
            partner.count = wheels[0].count;
            partner.currentIndex = wheels[0].currentIndex;
            partner.animState = wheels[0].animState;
            partner.selectedIndex = wheels[0].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[1].count, wheels[1].currentIndex, partner);
            int tmp = -s;
            if (partner.count != wheels[1].count || partner.currentIndex != wheels[1].currentIndex) {
                hRight = 1;
                velX -= s * 10 * dt >> 14;
                velZ -= c * 10 * dt >> 14;
            }
            partner.count = wheels[2].count;
            partner.currentIndex = wheels[2].currentIndex;
            partner.animState = wheels[2].animState;
            partner.selectedIndex = wheels[2].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[3].count, wheels[3].currentIndex, partner);
            if (partner.count != wheels[3].count || partner.currentIndex != wheels[3].currentIndex) {
                velX += s * 10 * dt >> 14;
                velZ += c * 10 * dt >> 14;
                hRight |= 2;
            }
            partner.count = wheels[0].count;
            partner.currentIndex = wheels[0].currentIndex;
            partner.animState = wheels[0].animState;
            partner.selectedIndex = wheels[0].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[2].count, wheels[2].currentIndex, partner);
            if (partner.count != wheels[2].count || partner.currentIndex != wheels[2].currentIndex) {
                velX += c * 10 * dt >> 14;
                velZ += tmp * 10 * dt >> 14;
                hRight |= 4;
            }
            partner.count = wheels[1].count;
            partner.currentIndex = wheels[1].currentIndex;
            partner.animState = wheels[1].animState;
            partner.selectedIndex = wheels[1].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[3].count, wheels[3].currentIndex, partner);
            if (partner.count != wheels[3].count || partner.currentIndex != wheels[3].currentIndex) {
                hRight |= 8;
                velX -= c * 10 * dt >> 14;
                velZ -= tmp * 10 * dt >> 14;
            }
            // hRight gets one bit per blocked pair (1, 2, 4, 8). Any block adds dt to
            // world.waveCount, and a free step clears it.
            if (hRight != 0) {
                // stuck against walls too long: reset to the current waypoint
                world.waveCount += dt;
                if (world.waveCount > 4000) {
                    // Waypoints are shifted by 4 for posX and posZ, not by 12 as for wheel probes.
                    posX = waypoints[bumpX * 5 + 0] << 4;
                    posZ = waypoints[bumpX * 5 + 1] << 4;
                    beginMotion(bumpX);
                    return;
                }
            } else {
                world.waveCount = 0;
            }
        }
    }

    private void simulate(int dt, int requestedLateral, int scaleX, int scaleZ, int requestedForward) {
        // Vertical motion runs only when scaleX is 4. requestedForward is divided by 4 first, and
        // that quarter is what phaseStart keeps.
        if (scaleX == 4) {
            int nxStick = 48;
            requestedForward >>= 2;
            // Below 32768, horizontal velocity loses 8% per call regardless of dt, and the lowest
            // allowed y becomes requestedForward+200 instead of requestedForward-48. An active
            // vehicle staying here more than 4000 of summed dt is reset to its waypoint.
            if (lapSplits[5] < 32768) {
                velX = (int) (velX * 0.92F);
                velZ = (int) (velZ * 0.92F);
                nxStick = -200;
                if (enabled) {
                    this.world.cameraX = 0;
                    this.world.waveIndex += dt;
                    if (this.world.waveIndex > 4000) {
                        brakeTime = 0;
                        lateralVel = 0;
                        this.bounceTimer = 0;
                        forwardVel = 0;
                        this.world.waveIndex = 0;
                        // An index past the table still restarts motion, but the old position is
                        // kept.
                        if (bumpX * 5 + 1 < waypoints.length) {
                            posX = waypoints[bumpX * 5 + 0] << 4;
                            posZ = waypoints[bumpX * 5 + 1] << 4;
                        }
                        beginMotion(bumpX);
                        return;
                    }
                }
            } else if (enabled) {
                this.world.waveIndex = 0;
            }
            // phaseTimer holds the previous call's scaleX, so the spring path runs only on the
            // second consecutive call with scaleX 4 and scaleZ above 0. deltaScaleX is the
            // ground's rise since then times requestedLateral, shifted down 6.
            if (this.transitionPhase == 4 && scaleZ > 0) {
                int deltaScaleX = (requestedForward - this.phaseStart) * requestedLateral >> 6;
                int nnewForward = scaleShift - deltaScaleX << 8 << 8;
                int floor = requestedForward - 8;
                int nnewVlateral = fixedX - floor << 8;
                int mr = (nnewForward + nnewVlateral * 39) / 2453;
                int cosheading = this.world.curveValue(dt * -10000 >> 18);
                int angle = 100000 * dt >> 18;
                int sinheading = this.world.sin(angle);
                int sinOffset = this.world.cos(angle);
                int vforwardNew = cosheading * (nnewVlateral * sinheading + mr * sinOffset >> 16) >> 14;
                // The clamp keeps springY at least floor-10, since -2500>>8 is -10.
                if (vforwardNew < -2500) {
                    vforwardNew = -2500;
                }
                int springY = (vforwardNew >> 8) + floor;
                int springVelY = (-39 * vforwardNew + (2453 * cosheading >> 12) * (-nnewVlateral * sinOffset + mr * sinheading >> 18) >> 8 >> 8) + deltaScaleX;
                int fallY = fixedX + (scaleShift * dt >> 10) - (3584 * dt * dt >> 20);
                // The higher result wins: the spring when it holds y at or above free fall,
                // otherwise free fall. Gravity takes 3584*dt>>10 from velY, which is 56 for a dt
                // of 16.
                if (springY >= fallY) {
                    scaleShift = springVelY;
                    fixedX = springY;
                } else {
                    fixedX = fallY;
                    scaleShift -= 3584 * dt >> 10;
                }
                if (fixedX < requestedForward - nxStick) {
                    fixedX = requestedForward - nxStick;
                    if (scaleShift < deltaScaleX) {
                        scaleShift = deltaScaleX;
                    }
                }
            } else {
                fixedX += (scaleShift * dt >> 10) - (3584 * dt * dt >> 20);
                scaleShift -= 3584 * dt >> 10;
                if (fixedX < requestedForward - nxStick) {
                    fixedX = requestedForward - nxStick;
                }
            }
        }
        // These are stored for the next call, and the phaseTimer == 4 test above relies on that.
        transitionPhase = scaleX;
        phaseStart = requestedForward;
        contactCount = scaleZ;
        // 2097152 is 1<<21. Past it, lateralVel flips the sign of the delay update. Apart from
        // forwardVel exactly at the threshold, checkpointTimer falls when exactly one of the two
        // speeds is past it.
        if (Math.abs(lateralVel) > 2097152) {
            // delay follows (dirtyX[0]+dirtyX[1]) minus (dirtyX[2]+dirtyX[3]), shifted by 3.
            // checkpointTimer follows (dirtyX[0]+dirtyX[2]) minus (dirtyX[1]+dirtyX[3]), shifted
            // by 2.
            brakeTime -= (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            if (Math.abs(forwardVel) < 2097152) {
                bounceTimer -= (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            } else {
                bounceTimer += (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            }
        } else {
            brakeTime += (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            if (Math.abs(forwardVel) > 2097152) {
                bounceTimer -= (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            } else {
                bounceTimer += (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            }
        }
        // Both values are scaled by interpolateCosine of an angle growing with dt and scaleZ, then
        // shifted by 16. When attributes[5] is positive, checkpointTimer uses 5 instead of 10.
        if (lapSplits[5] > 0) {
            brakeTime = brakeTime * world.curveValueInterpolated(-dt * 20 * scaleZ) >> 16;
            bounceTimer = bounceTimer * world.curveValueInterpolated(-dt * 5 * scaleZ) >> 16;
        } else {
            brakeTime = brakeTime * world.curveValueInterpolated(-dt * 20 * scaleZ) >> 16;
            bounceTimer = bounceTimer * world.curveValueInterpolated(-dt * 10 * scaleZ) >> 16;
        }
    }
}
