/*
 * Tests the quiz applet `test` outside a browser. Each test builds its own applet, writes the
 * questions in windows-1251 to a fresh temp directory and serves that directory as the document
 * base. It then either inspects the state after init or presses OK through actionPerformed and
 * checks the counters, colours, fonts, painted pixels and the query sent to a local HTTP server.
 * Nothing is shared between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Drives the applet as its host does: an AppletStub hands it the parameters and a document base,
// then init, and a press on OK calls actionPerformed. Needs a display (run under Xvfb).
public class AppletTest {

	/**
	 * Questions end in ":n" and are followed by "-" answer lines, with mixed CRLF and LF endings.
	 * The tests treat n as the 1-based right answer, so ёж and 4 score.
	 */
	static final String QUESTIONS = "Ёлка или ёж:2\r\n-Ёлка\n-ёж\nСколько будет 2+2:1\n-4\n-5\n-3\n";

	// The applet with its stub and size, not yet started. Without questions it gets no QuestFile.
	static test applet(String questions, String... params) throws Exception {
		// The temp directory is the document base, so the relative QuestFile name resolves inside
		// it.
		Path dir = Files.createTempDirectory("jtest");
		Map<String, String> p = new HashMap<>();
		if (questions != null) {
			// The file is encoded as windows-1251, so the Cyrillic checks pass only if the applet
			// decodes with that charset.
			Files.write(dir.resolve("q.txt"), questions.getBytes(Charset.forName("windows-1251")));
			p.put("QuestFile", "q.txt");
		}
		// Extra params come as name/value pairs and are put after QuestFile, so a pair can replace
		// it.
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		URL base = dir.toUri().toURL();
		test app = new test();
		// Names missing from the map return null from getParameter. The context is null.
		app.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		// Without a frame nothing sizes the applet, so the size matches the 400x300 image used for
		// painting.
		app.setSize(400, 300);
		return app;
	}

	static test load(String questions, String... params) throws Exception {
		test app = applet(questions, params);
		app.init();
		return app;
	}

	// Picks answer n (0-based; -1 picks none) and presses OK.
	static void answer(test app, int n) {
		// With -1 no box is selected here, so the call relies on the applet having cleared the
		// last choice.
		if (n >= 0) app.TakeOne.setSelectedCheckbox(app.Checks[n]);
		// This calls the listener directly, off the event thread, so each answer is handled before
		// the call returns.
		app.actionPerformed(new ActionEvent(app.OK, ActionEvent.ACTION_PERFORMED, "OK"));
	}

	@Test
	public void loadingShowsTheFirstQuestionDecoded() throws Exception {
		test app = load(QUESTIONS);
		assertEquals("Ёлка или ёж", app.Question.getText());
		assertEquals("Ёлка", app.Checks[0].getLabel());
		assertEquals("ёж", app.Checks[1].getLabel());
	}

	@Test
	public void initInAVisibleFrameShowsTheFirstQuestion() throws Exception {
		test app = applet(QUESTIONS);
		Frame frame = new Frame();
		try {
			frame.add(app);
			frame.setSize(400, 300);
			frame.setVisible(true);
			// In a shown frame, init runs on the event thread as it would under a host.
			EventQueue.invokeAndWait(app::init);
			assertEquals(0, app.CurrentQuestion);
			assertEquals("Ёлка или ёж", app.Question.getText());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void parametersSetTheLookAndFallBackToDefaults() throws Exception {
		// Colours are decimal RGB ints: 255 is pure blue and 16711680 (0xFF0000) is pure red.
		// FontStyle 1 is Font.BOLD.
		test app = load(QUESTIONS, "BGColor", "255", "TXTColor", "16711680", "FontSize", "20", "FontStyle", "1");
		assertEquals(new Color(255), app.getBackground());
		assertEquals(new Color(16711680), app.getForeground());
		assertEquals(20, app.Question.getFont().getSize());
		assertEquals(Font.BOLD, app.Question.getFont().getStyle());

		// Values that are not numbers fall back to black, white, size 16 and plain.
		app = load(QUESTIONS, "BGColor", "blue", "TXTColor", "red", "FontSize", "big", "FontStyle", "bold");
		assertEquals(Color.black, app.getBackground());
		assertEquals(Color.white, app.getForeground());
		assertEquals(16, app.Question.getFont().getSize());
		assertEquals(Font.PLAIN, app.Question.getFont().getStyle());
	}

	@Test
	public void answeringCountsRightAnswersAndNeedsAChoice() throws Exception {
		test app = load(QUESTIONS);
		answer(app, 1);
		// Pressing OK with nothing chosen must not advance, so the next answer still goes to
		// question two, and picking 3 there scores nothing.
		answer(app, -1);
		assertEquals(1, app.CurrentQuestion);
		answer(app, 2);
		assertEquals(1, app.RigthAns);
	}

	@Test
	public void theScoreIsDrawnInTheTextColour() throws Exception {
		test app = load(QUESTIONS, "TXTColor", "16711680");
		answer(app, 1);
		answer(app, 0);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// The graphics start in the background colour, so red pixels can only come from the applet
		// setting its text colour.
		g.setColor(app.getBackground());
		app.paint(g);
		boolean drawn = false;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				drawn |= (image.getRGB(x, y) & 0xFFFFFF) == 16711680;
		assertTrue(drawn);
	}

	@Test
	public void theLastAnswerSendsTheResults() throws Exception {
		// The handler lambda cannot assign a local variable, so it stores the query in a
		// one-element array.
		String[] query = new String[1];
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/cgi", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String cgi = "http://localhost:" + server.getAddress().getPort() + "/cgi";
			test app = load(QUESTIONS, "CallCGI", cgi, "UserName", "ivan");
			answer(app, 1);
			answer(app, 2);
			// The raw query holds the user name, each choice as a 1-based number and the count of
			// right answers.
			assertEquals("ivan+2+3+RigthAnsvers:1", query[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void faultyQuestionFilesLeaveTheErrorState() throws Exception {
		// -2 is the state the applet keeps when it has no usable questions.
		assertEquals("no QuestFile", -2, load(null).CurrentQuestion);
		assertEquals("missing file", -2, load(QUESTIONS, "QuestFile", "missing.txt").CurrentQuestion);
		// The bad files have, in turn, a blank answer line, an answer before any question, a
		// question with no answers, a missing count, a count that is not a number and a count
		// beyond the answers.
		String[] files = {
			"Вопрос:1\n   \n-да\n",
			"-да\nВопрос:1\n",
			"Первый:1\nВторой:1\n-да\n",
			"Вопрос\n-да\n",
			"Вопрос:x\n-да\n",
			"Вопрос:3\n-да\n-нет\n",
		};
		for (String file : files)
			assertEquals(file, -2, load(file).CurrentQuestion);
	}
}
