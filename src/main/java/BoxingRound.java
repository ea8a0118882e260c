/**
 * Runs a timing minigame between two fighters, indexed 0 and 1. init loads one of two sprite sets
 * and resets state, update advances a phase machine once per tick, render draws the scene and also
 * eases the zone width, and release frees the images and applies the result. Phase 0 waits for a
 * key, 1 sweeps a marker across a bar, 2 animates the punch, 3 pauses and 4 shows the result.
 * update's phase-4 branch reads game.boxingWon, which only render sets, so render must run after
 * phase 4 begins. Effects live in eight parallel slot arrays filled by spawnEffect.
 */
public final class BoxingRound {
    public GameCore game;
    public GameCanvasController controller;
    public SpriteScreen gfx;
    public MapRenderer map;
    public GameEngine random;
    public GameWorld world;
    /**
     * Picks the image set in init (1 loads the fb* images, anything else the w/p ones) and the
     * sound ids played in phase 2.
     */
    public int side;
    public int idleTicks = 0;
    /**
     * Eight effect slots held as parallel arrays; laneState 0 marks a free slot, otherwise it is
     * the effectIds index of the sprite to draw (1 or 2).
     */
    public int[] laneX = new int[8];
    public int[] laneY = new int[8];
    public int[] laneState = new int[8];
    public int[] laneFrame = new int[8];
    public int[] effectIds = new int[3];
    public int effectSize;
    public int leftImage;
    public int rightImage;
    /**
     * handSizes is one fifth of each sprite strip's width, so each strip holds five frames, picked
     * by handStates.
     */
    public int[] handSizes = new int[2];
    public int[] handStates = new int[2];
    public int leftIcon;
    public int rightHeight;
    public int rightIcon;
    public int iconWidth;
    public boolean ready = true;
    /**
     * Per-fighter offset from screen centre, the offset it moves toward, and a countdown that
     * picks new targets in phases 0-1 and times the pause in phase 3.
     */
    public int[] positions = new int[2];
    public int[] targets = new int[2];
    public int[] retimers = new int[2];
    public int[] health = new int[2];
    /**
     * Each hit removes 10000, so a fighter starting at 0xFFFF goes below zero on the seventh hit
     * (65535 - 70000 = -4465), which ends the match.
     */
    public int fullHealth = 0xFFFF;
    public int phase;
    public int baseY;
    public int winner;
    public int scrollX;
    public int scrollY;
    /**
     * The bar zone is centred on targetX; render eases zoneHalfWidth toward zoneTargetHalfWidth
     * each frame.
     */
    public int zoneTargetHalfWidth;
    public int zoneHalfWidth;
    public int targetX;
    /**
     * Selects the zone's multiplier pair in scales: 2 before the press, 1 after a hit, 0 after a
     * miss.
     */
    public int choice;
    /**
     * Brightness of the four nested zone rectangles, outermost first.
     */
    public static final int[] steps = new int[]{144, 172, 224, 254};
    /**
     * One pair per choice; steps[i] * 0x10000 places the value in the red byte and * 256 in the
     * green byte, so choice 0 draws red, 1 green, 2 red plus green.
     */
    public static final int[] scales = new int[]{0x10000, 0, 256, 0, 0x10000, 256};
    /**
     * Builds the extra key bit accepted in phase 1; after resetRound it is 5, giving 128 << 5 |
     * 0x10 = 0x1010.
     */
    public int shift = 1;
    public int markerX;

    public void init(GameCore midlet, int mode) {
        this.game = midlet;
        this.controller = this.game.controller;
        this.gfx = this.game.renderer;
        this.random = this.game.context;
        this.world = this.game.stage;
        this.map = this.game.map;
        this.side = mode;
        this.scrollX = this.map.scrollX;
        this.scrollY = this.map.scrollY;
        if (this.side == 1) {
            this.leftImage = this.gfx.loadImage("fbs");
            this.rightImage = this.gfx.loadImage("fbg");
            this.leftIcon = this.gfx.loadImage("fbsicon");
            this.rightIcon = this.gfx.loadImage("fbgicon");
        } else {
            this.leftImage = this.gfx.loadImage("w");
            this.rightImage = this.gfx.loadImage("p");
            this.leftIcon = this.gfx.loadImage("wicon");
            this.rightIcon = this.gfx.loadImage("picon");
        }
        // The left image sizes fighter 1 and the right image fighter 0, matching how render draws
        // them.
        this.handSizes[1] = this.gfx.imageWidthUnits(this.leftImage) / 5;
        this.leftHeight = this.gfx.imageHeightUnits(this.leftImage);
        this.handSizes[0] = this.gfx.imageWidthUnits(this.rightImage) / 5;
        this.rightHeight = this.gfx.imageHeightUnits(this.rightImage);
        this.iconWidth = this.gfx.imageWidthUnits(this.rightIcon);
        this.phase = 0;
        this.health[0] = this.fullHealth;
        this.health[1] = this.fullHealth;
        this.gfx.setTransition(1);
        // Ground line; fighters and effects are drawn upward from it.
        this.baseY = 87381 - this.map.unitSize;
        this.effectIds[1] = this.gfx.loadImage("breath");
        this.effectIds[2] = this.gfx.loadImage("bloodsplat");
        // Effect sprites are three square frames wide.
        this.effectSize = this.gfx.imageWidthUnits(this.effectIds[1]) / 3;
    }

    public int leftHeight;

    public boolean update() {
        int i;
        int keys = this.controller.keyPressed;
        // A pause key returns before any phase logic or effect ageing, so nothing moves that tick.
        if ((keys & 0x20040) != 0) {
            this.random.onPause();
            return true;
        }
        if (this.phase <= 1) {
            this.handStates[0] = 2;
            this.handStates[1] = 2;
            for (i = 0; i < 2; ++i) {
                // When a countdown drops below zero the fighter gets a target of randomBelow(8000)
                // - 2000 and a new countdown of 15 + randomBelow(15).
                this.retimers[i] = this.retimers[i] - 1;
                if (this.retimers[i] < 0) {
                    this.targets[i] = this.random.randomBelow(8000) - 2000;
                    this.retimers[i] = 15 + this.random.randomBelow(15);
                }
                this.positions[i] = this.random.roundToStep(this.targets[i], this.positions[i], 4);
            }
            if (this.phase == 0) {
                if ((keys & 0x30) != 0) {
                    ++this.phase;
                    this.winner = 0;
                    this.resetRound();
                }
            } else {
                // The marker starts at -3000 and moves 2000 per tick, so without a press it passes
                // 0x10000 on the 35th tick (-3000 + 35 * 2000 = 67000) and is judged where it
                // stands.
                this.markerX += 2000;
                if ((keys & (128 << this.shift | 0x10)) != 0 || this.markerX > 0x10000) {
                    // A press within zoneHalfWidth of targetX makes fighter 0 win the exchange;
                    // otherwise fighter 1 wins.
                    if (this.random.abs(this.markerX - this.targetX) < this.zoneHalfWidth) {
                        this.choice = 1;
                        this.winner = 0;
                    } else {
                        this.choice = 0;
                        this.winner = 1;
                    }
                    // The loser gets a target 2000 past its current offset to move toward during
                    // phase 2.
                    this.targets[this.winner ^ 1] = this.positions[this.winner ^ 1] + 2000;
                    ++this.phase;
                    // Quadrupling the width and zeroing the target makes render shrink the zone
                    // from a larger size, drawn in the result colour.
                    this.zoneHalfWidth <<= 2;
                    this.zoneTargetHalfWidth = 0;
                }
            }
        }
        // The phase checks are separate ifs, so a phase entered above is also run in the same
        // tick.
        if (this.phase == 2) {
            // i is the sign used for the effect's x: -1 when fighter 0 wins, 1 when fighter 1
            // wins.
            i = -1;
            if (this.winner == 1) {
                i = 1;
                if (this.ready) {
                    int laugh = this.side == 1 ? 215 : 216;
                    this.game.effects.playSfx(laugh);
                    this.controller.vibrate(500);
                }
            } else if (this.ready) {
                int hurt = this.side == 1 ? 213 : 214;
                this.game.effects.playSfx(hurt);
            }
            // ready limits the sound and vibration to the first tick of phase 2; phase 3 sets it
            // back.
            this.ready = false;
            // A breath effect is requested on every tick of phase 2; it is dropped when all eight
            // slots are busy.
            this.spawnEffect((0x10000 >> 1) + (this.positions[this.winner] + this.handSizes[this.winner] >> 1) * i, this.baseY - this.effectSize, 1);
            // The winner moves toward the negated loser offset minus half the loser's hand, while
            // the loser moves toward the target set in phase 1.
            this.positions[this.winner] = this.random.roundToStep(-this.positions[this.winner ^ 1] - (this.handSizes[this.winner ^ 1] >> 1), this.positions[this.winner], 2);
            this.positions[this.winner ^ 1] = this.random.roundToStep(this.targets[this.winner ^ 1], this.positions[this.winner ^ 1], 2);
            this.handStates[this.winner] = 1;
            // Once the winner passes that point by a quarter hand the hit lands: the loser loses
            // health, a blood effect spawns, and a four-tick pause starts.
            if (this.positions[this.winner] < -(this.positions[this.winner ^ 1] + (this.handSizes[this.winner ^ 1] >> 2))) {
                this.phase = 3;
                this.handStates[this.winner ^ 1] = 4;
                this.retimers[this.winner] = 4;
                this.health[this.winner ^ 1] -= 10000;
                this.spawnEffect((0x10000 >> 1) + this.positions[this.winner] * i, this.baseY - (this.effectSize << 1), 2);
            }
        }
        if (this.phase == 3) {
            this.ready = true;
            // The countdown of 4 is first decremented in the tick phase 3 is entered (3, then 2,
            // 1, 0), so the pause spans four updates before returning to phase 0 or ending in
            // phase 4.
            if (--this.retimers[this.winner] <= 0) {
                if (this.health[0] >= 0 && this.health[1] >= 0) {
                    this.phase = 0;
                } else {
                    this.phase = 4;
                }
            }
        }
        if (this.phase == 4) {
            // After a loss a 0x30 key restarts the match at full health; after a win the round
            // ends on that key, or otherwise once idleTicks reads 81, since the counter only
            // advances when no such key is pressed.
            if (!this.game.boxingWon) {
                if ((keys & 0x30) != 0) {
                    this.phase = 0;
                    this.health[0] = this.fullHealth;
                    this.health[1] = this.fullHealth;
                }
            } else if ((keys & 0x30) != 0 || this.idleTicks++ > 80) {
                return false;
            }
        }
        // Breath effects rise 200 units per tick; every effect advances one frame per tick and
        // frees its slot at frame 24, showing three sprite frames of eight ticks each.
        for (i = 0; i < 8; ++i) {
            if (this.laneState[i] == 0) continue;
            if (this.laneState[i] == 1) {
                this.laneY[i] = this.laneY[i] - 200;
            }
            this.laneFrame[i] = this.laneFrame[i] + 1;
            if (this.laneFrame[i] >> 3 < 3) continue;
            this.laneState[i] = 0;
        }
        return true;
    }

    public void release() {
        // Each id is zeroed after freeing, so a second release call frees nothing twice.
        if (this.leftImage != 0) {
            this.gfx.freeImage(this.leftImage);
            this.leftImage = 0;
        }
        if (this.rightImage != 0) {
            this.gfx.freeImage(this.rightImage);
            this.rightImage = 0;
        }
        if (this.leftIcon != 0) {
            this.gfx.freeImage(this.leftIcon);
            this.leftIcon = 0;
        }
        if (this.rightIcon != 0) {
            this.gfx.freeImage(this.rightIcon);
            this.rightIcon = 0;
        }
        if (this.effectIds[1] != 0) {
            this.gfx.freeImage(this.effectIds[1]);
            this.effectIds[1] = 0;
        }
        if (this.effectIds[2] != 0) {
            this.gfx.freeImage(this.effectIds[2]);
            this.effectIds[2] = 0;
        }
        // The result written by render decides the follow-up: a win on level 3 clears a world bit,
        // a win on level 4 starts a map transition, and a loss reloads the level.
        if (this.game.boxingWon) {
            if (this.game.level == 3) {
                this.world.clearBit(3, 11, 2);
            } else if (this.game.level == 4) {
                this.map.startTransition(MapRenderer.EDGE_RIGHT);
            }
        } else {
            this.map.loadLevel();
        }
    }

    public boolean render() {
        int sw;
        // Fighter 1 uses its strip frames in order, right of centre by its offset; fighter 0 uses
        // frame 4 - state and sits left of centre by its offset plus its width.
        int w = this.handStates[1] * this.handSizes[1];
        this.gfx.drawSprite(this.leftImage, (0x10000 >> 1) + this.positions[1], this.baseY - this.leftHeight, this.handSizes[1], this.leftHeight, w, 0, false);
        w = (5 - this.handStates[0] - 1) * this.handSizes[0];
        this.gfx.drawSprite(this.rightImage, (0x10000 >> 1) - this.positions[0] - this.handSizes[0], this.baseY - this.rightHeight, this.handSizes[0], this.rightHeight, w, 0, false);
        this.gfx.fillRectScaled(0, 0, 0x10000, 10000, 0);
        // Health maps to a 25000-wide bar: full health gives 65535 * 25000 >> 16 = 24999. Fighter
        // 1's green span is right-aligned by starting 25000 - sw in.
        this.drawBar(3000, 3000, 0, this.health[0] * 25000 >> 16);
        sw = this.health[1] * 25000 >> 16;
        this.drawBar(0x10000 - 3000 - 25000, 3000, 25000 - sw, sw);
        this.gfx.drawImageScaled(this.rightIcon, (0x10000 >> 2) - (this.iconWidth >> 1), 13000);
        this.gfx.drawImageScaled(this.leftIcon, 0x10000 - (0x10000 >> 2) - (this.iconWidth >> 1), 13000);
        int barY = 0;
        this.gfx.fillRectScaled(0, barY, 0x10000, 3000, 0);
        // segmentW is taken before zoneHalfWidth is eased, so the steps use the previous frame's
        // width.
        int segmentW = this.zoneHalfWidth / 4;
        int mixA = scales[this.choice << 1];
        int mixB = scales[(this.choice << 1) + 1];
        // The zone animation advances once per render call, not per update.
        this.zoneHalfWidth = this.random.roundToStep(this.zoneTargetHalfWidth, this.zoneHalfWidth, 1);
        // Four nested rectangles, each narrower by segmentW on both sides; a half width of 5000
        // gives widths 10000, 7500, 5000 and 2500 around targetX.
        for (int i = 0; i < 4; ++i) {
            int width;
            int color = steps[i] * mixA + steps[i] * mixB;
            this.gfx.fillRectScaled(this.targetX - (width = this.zoneHalfWidth - i * segmentW), barY, width << 1, 3000, color);
        }
        if (this.phase == 1) {
            this.gfx.fillTriangleScaled(this.markerX, barY, this.markerX - 3000, barY + 3000, this.markerX + 3000, barY + 3000, 0xFF0000);
        }
        this.gfx.drawRectOutline(0, this.gfx.unitsToY(barY), this.gfx.unitsToWidth(0x10000) - 1, this.gfx.unitsToWidth(3000), 0xFFFFFF);
        for (int i = 0; i < 8; ++i) {
            if (this.laneState[i] == 0) continue;
            int frameOffset = (this.laneFrame[i] >> 3) * this.effectSize;
            this.gfx.drawSprite(this.effectIds[this.laneState[i]], this.laneX[i], this.laneY[i], this.effectSize, this.effectSize, frameOffset, 0, false);
        }
        // Rendering phase 4 records the result in game.boxingWon, which update and release read.
        if (this.phase == 4) {
            String text;
            if (this.winner == 1) {
                text = this.controller.strings[73];
                this.game.boxingWon = false;
            } else {
                text = this.controller.strings[72];
                this.game.boxingWon = true;
            }
            this.gfx.drawWrappedTextBox(text, 0, 1 + 4, 0xFFFFFF, 0, 0, 0);
        }
        // The drawMessages mask depends on phase: base 10, phase 0 adds 0x50000, and phase 4 uses
        // 0x1000A after fighter 0 wins and 65542 otherwise.
        int buttons = 10;
        if (this.phase == 0) {
            buttons |= 0x50000;
        } else if (this.phase == 4) {
            buttons = this.winner != 1 ? (buttons |= 0x10000) : 65542;
        }
        int menuY = this.gfx.imageHeightUnits(this.game.menubarIcon);
        this.gfx.drawImageScaled(this.game.menubarIcon, 0, 87381 - menuY);
        this.gfx.drawMessages(buttons);
        return true;
    }

    /**
     * Draws a red 25000 by 5000 track, then a green span of width spent starting remaining units
     * in, then a white outline.
     */
    public void drawBar(int x, int y, int remaining, int spent) {
        this.gfx.fillRectScaled(x, y, 25000, 5000, 0xFF0000);
        this.gfx.fillRectScaled(x + remaining, y, spent, 5000, 65280);
        this.gfx.drawRectOutlineScaled(x, y, 25000, 5000, 0xFFFFFF);
    }

    public void resetRound() {
        // Centres the zone at 32000 plus randomBelow(25000), starts the marker just left of the
        // bar, and lets the zone grow from zero toward 5000 in the pre-result colour.
        this.targetX = this.random.randomBelow(25000) + 32000;
        this.markerX = -3000;
        this.shift = 5;
        this.zoneHalfWidth = 0;
        this.zoneTargetHalfWidth = 5000;
        this.choice = 2;
    }

    public void spawnEffect(int x, int y, int type) {
        // Takes the first free slot; when all eight are busy the effect is silently dropped.
        for (int i = 0; i < 8; ++i) {
            if (this.laneState[i] != 0) continue;
            this.laneState[i] = type;
            this.laneX[i] = x;
            this.laneY[i] = y;
            this.laneFrame[i] = 0;
            return;
        }
    }
}
