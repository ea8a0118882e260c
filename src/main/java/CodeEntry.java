/**
 * Screen after a cleared stage: records the next stage as reached, shows the cleared stage's name
 * and closes on select or fire.
 */
public final class CodeEntry {
    public GameCore core;
    public SpriteScreen graphics;
    public GameCanvasController controller;
    public int stage;

    public void start(GameCore core, int mode) {
        this.core = core;
        this.graphics = core.renderer;
        this.controller = core.controller;
        this.stage = core.level;
        // unlockedStage is the highest open stage; GameCore saves it when this screen closes.
        if (this.controller.unlockedStage < this.stage + 1) {
            this.controller.unlockedStage = this.stage + 1;
        }
    }

    public boolean handleInput() {
        return (this.controller.keyPressed & 0x30) == 0;
    }

    public void draw() {
        this.graphics.fillRectScaled(0, 0, 65536, 87381, 0);
        this.graphics.drawTextScaled(this.controller.strings[51 + this.stage], 1, 4 | 1, 0, 0, 0);
        this.graphics.drawMessages(65546);
    }

    public void release() {
        this.core = null;
    }
}
