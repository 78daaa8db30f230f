/*
 * Feeds the 640 by 400 index buffer to AWT as an image, using a 16-entry colour model built from
 * the given palette. Each consumer that is added gets the whole frame synchronously inside
 * addConsumer and is then dropped, so every image shows the buffer as it is at that moment.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class AnsiImage implements ImageProducer {
    ImageConsumer consumer;
    ColorModel colorModel;
    byte pixels[];

    public AnsiImage(byte pix[], byte pal[]) {
        pixels = pix;
        // 4 bits per pixel and 16 entries, read as red, green, blue triples from pal with no
        // alpha.
        colorModel = new IndexColorModel(4, 16, pal, 0, false);
    }

    public synchronized void addConsumer(ImageConsumer mainConsumer) {
        consumer = mainConsumer;
        produce();
        consumer = null;
    }

    public synchronized boolean isConsumer(ImageConsumer mainConsumer) {
        return (mainConsumer == consumer);
    }

    public synchronized void removeConsumer(ImageConsumer mainConsumer) {
        if (mainConsumer == consumer) {
            consumer = null;
        }
    }

    public void startProduction(ImageConsumer mainConsumer) {
        addConsumer(mainConsumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer mainConsumer) {}

    private void produce() {
        // Each step re-checks consumer because removeConsumer can clear it while the frame is
        // being sent.
        if (consumer != null) consumer.setDimensions(640, 400);
        if (consumer != null) consumer.setProperties(new Hashtable<>());
        if (consumer != null) consumer.setColorModel(colorModel);
        if (consumer != null)
            consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                    | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        // One byte per pixel with a scanline stride of 640, sent as a single block.
        if (consumer != null) consumer.setPixels(0, 0, 640, 400, colorModel, pixels, 0, 640);
        if (consumer != null) consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
}
