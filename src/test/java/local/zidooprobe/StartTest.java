package local.zidooprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import local.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (stubs/start) drives the app from its launcher screen as a user with a remote does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Start start;

    @Before public void launch() throws Exception {
        start = new Start(new PrintStream(printed, true, StandardCharsets.UTF_8));
        start.launch();
    }

    private String run(String... steps) throws Exception {
        for (String step : steps) start.step(step);
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test public void drivesLauncherByStepsPrintsAndSavesPng() throws Exception {
        String shown = run("click 查看上次播放返回结果", "screen");
        assertTrue(shown, shown.contains("== MainActivity\n  芝度播放验证  0.10.15\n") && shown.contains("== dialog\n  播放返回结果\n"));
        File png = start.png("target/start-test.png");
        BufferedImage shot = ImageIO.read(png);
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < shot.getHeight(); y += 4) for (int x = 0; x < shot.getWidth(); x += 4) colours.add(shot.getRGB(x, y));
        assertTrue("colours " + colours.size(), colours.size() > 16);
        run("key BACK");
        assertFalse(start.screen().contains("== dialog"));
    }

    @Test public void playsPublicAddressInModernPlayerAndReturnsPosition() throws Exception {
        String shown = run("click 填入公开短测试视频", "click 3  芝度新版播放器播放");
        assertTrue(shown, shown.contains("* player com.zidoo.player/.activity.PlayerActivity plays https://interactive-examples.mdn.mozilla.net/media/cc0-videos/flower.mp4 {from_start=true, return_result=true, title=芝度播放验证}\n* player read: HTTP "));
        run("return 123000 3600000");
        assertTrue(start.screen(), start.screen().contains("已收到播放器回传。\n    resultCode=-1\n    播放位置原始值：123000（单位待实测）"));
    }
}
