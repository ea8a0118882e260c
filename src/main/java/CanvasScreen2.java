/**
 * When the screen is active, presentFrame flushes the shared canvas's graphics, then sleeps 35 ms
 * to pace frames; paint draws nothing.
 */
public abstract class CanvasScreen2 extends CanvasScreen
{
    public CanvasScreen2(boolean enabled)
    {
    }

    public void presentFrame()
    {
        if (this.isActive())
        {
            CanvasScreen.canvas.flushGraphics();

            try
            {
                Thread.sleep(35L);
            }
            catch (Exception ignored)
            {
                ;
            }
        }
    }

    public void paint(Painter target)
    {
    }
}
