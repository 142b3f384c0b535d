/*
 * Runs a multiple-choice quiz applet: init downloads the file named by the QuestFile parameter,
 * relative to the page, turns each byte into a character through rusBukvi, parses the lines into
 * questions, answer options and correct-answer indexes, then lays out a question label, one
 * checkbox per answer slot and an OK button. Each OK press goes to actionPerformed, which scores
 * the chosen option, advances CurrentQuestion and repaints. paint then refreshes the labels or,
 * past the last question, draws the score. CurrentQuestion also serves as a state flag: -1 until
 * setup completes, -2 after any error, 0..MaxQuestions while answering, and higher once finished.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class test extends Applet implements ActionListener {

String TestsQuestions[], TestsAnsvers[][];
/**
 * Zero-based index of the correct option for each question, parallel to TestsQuestions.
 */
int RigthAnsvers[];
int CurrentQuestion, MaxQuestions;
int MaxAnsvers; // максимальное количество ответов.
/**
 * Count of correct answers so far, shown by paint at the end and sent to CallCGI.
 */
int RigthAns;
Font QuestFont;
Dimension d;

Panel AllChecks = new Panel(null);
Label Question = new Label("", Label.CENTER);
CheckboxGroup TakeOne = new CheckboxGroup();
Checkbox Checks[];
Button OK = new Button("OK");

String CallCGI; // скрипт, к которому обращается аплет для записи результатов;
String UserName; // имя пользователя, проходящего тест
/**
 * Chosen options as 1-based numbers, each followed by "+", for example "2+1+3+" after three
 * questions.
 */
String UserAnsString;

public test() {
	UserAnsString = "";
	CurrentQuestion = -1;
}

/**
 * Chooses what to show from CurrentQuestion; the error and results checks come before the -1
 * check, so a finished or failed quiz never shows the answer panel.
 */
public void paint(Graphics g) {
	if (CurrentQuestion == -2) {
		AllChecks.setVisible(false);
		g.setColor(getForeground());
		g.drawString("Error! (details in Java console)", 50, 50);
		return;
	}

	if (CurrentQuestion > MaxQuestions) {
		AllChecks.setVisible(false);
		String s;

		g.setFont(QuestFont);
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		s = "Вы ответили правильно на";
		// The result lines use the same row height as the layout in init, so they land on rows one
		// and two.
		g.drawString(s, (d.width-fm.stringWidth(s)) /2, d.height/(MaxAnsvers+2));

		s = ""+RigthAns+" вопросов из "+(MaxQuestions+1);
		g.drawString(s, (d.width-fm.stringWidth(s)) /2, d.height/(MaxAnsvers+2)*2);

		return;
	}

	if (CurrentQuestion == -1) {
		AllChecks.setVisible(false);
		return;
	} else AllChecks.setVisible(true);
	// Every checkbox gets the label from its slot, because each question owns MaxAnsvers slots.
	for(int i=0; i<MaxAnsvers; i++)
		Checks[i].setLabel(TestsAnsvers[CurrentQuestion][i]);
	Question.setText(TestsQuestions[CurrentQuestion]);
}

/**
 * Turns one byte of the question file into a string: values 1 to 167 pass through unchanged as
 * characters, while 0 and higher values are looked up in kod. A value not found there yields an
 * empty string, which drops that byte.
 */
public String rusBukvi(int i) {
	String rus[] = {
		"А","Б","В","Г","Д","Е","Ё","Ж","З",
		"И","Й","К","Л","М","Н","О","П","Р",
		"С","Т","У","Ф","Х","Ц","Ч","Ш","Щ",
		"Ь","Ы","Ъ","Э","Ю","Я","а","б","в",
		"г","д","е","ё","ж","з","и","й","к",
		"л","м","н","о","п","р","с","т","у",
		"ф","х","ц","ч","ш","щ","ь","ы",
		"ъ","э","ю","я"
		};
	// kod and rus are parallel: the byte value at kod[j] becomes the letter rus[j], so add or
	// remove pairs together and at the same index.
	int kod[] = {
		192,193,194,195,196,197,168,198,199,
		200,201,202,203,204,205,206,207,208,209,
		210,211,212,213,214,215,216,217,220,219,218,221,222,223,
		224,225,226,227,228,229,184,230,231,232,
		233,234,235,236,237,238,239,
		240,241,242,243,244,245,246,247,248,249,252,251,250,253,254,255
		};

	int j;

	if( (i>0) & (i<168) ) {
		return String.valueOf((char) i);
	}

	j = 0;
	do {
		if(i==kod[j]) {
			return rus[j];
		}
		j++;
	} while (j < kod.length);
	return "";
}

/**
 * Ignores the press when nothing is selected, so a question can't be skipped.
 */
public void actionPerformed(ActionEvent e) {
	int i = -1, j;
	Checkbox t;

	t = TakeOne.getSelectedCheckbox();
	if (t == null) return;

	for (j=0; j<MaxAnsvers; j++)
		if (t == Checks[j]) {
			i = j;			// короче, нумерация с нуля
			// Stores the answer 1-based, so option index 0 is written as "1+".
			UserAnsString += ""+(i+1)+"+";
		}

	if (i == RigthAnsvers[CurrentQuestion])	RigthAns++;

	// Clears the selection so the next question starts with no option chosen.
	TakeOne.setSelectedCheckbox(null);
	CurrentQuestion++;
	repaint();

	if (CurrentQuestion>MaxQuestions) {
		//Все вопросы отвечены => надо записать результат.
		if (CallCGI == null)
			return;

		System.out.println(CallCGI);
		// Builds a query such as "?UserName+2+1+RigthAnsvers:1" and resolves it against the page
		// address; the script's reply is read into s and not used further.
		CallCGI = CallCGI + "?" + UserName + "+" + UserAnsString + "RigthAnsvers:" + RigthAns;
		String s;
		s = "";
		try {
			URL url;
			InputStream in;

			url = new URL(getDocumentBase(), CallCGI);
			in = url.openStream();
			int chr;

			try {
			while( (chr=in.read()) != -1 ) { s = s + (char) chr; }
			} finally { in.close(); }
		} catch (MalformedURLException e1) {
			System.out.println("URL Exception " + e1); 
			// An error here switches paint to the error text instead of the score.
			CurrentQuestion = -2;
		} catch (IOException e1) {
			System.out.println("IO Exception " + e1); 
			CurrentQuestion = -2;
		}
	}
}

public void start() { repaint(); }
public String getAppletInfo() { return "J-Test Applet v1.0 writed by Jan Novak"; }
/**
 * Reads display parameters, falling back to defaults when a value is missing or not a number. It
 * then loads and parses the question file in two passes over its lines, and builds the component
 * layout. Any failure prints a message, sets CurrentQuestion to -2 and returns early.
 */
public void init() {
	int FontSize, FontStyle;
	String FontName, s;

	System.out.println(getAppletInfo());

	String[] fonts = getToolkit().getFontList();
	FontName = "Helvetica";
	s = getParameter("FontName");
	// The requested font is used only if the toolkit lists it; otherwise Helvetica stays.
	for (int j=0; j<fonts.length; j++) {
		if (fonts[j].equals(s)) { FontName = s; break; }
	}

	s = getParameter("FontSize");
	if(s == null) FontSize = 16;
	else try {
		FontSize = Integer.parseInt(s);
	}
	catch (NumberFormatException e) { FontSize = 16; }

	s = getParameter("FontStyle");
	if(s == null) FontStyle = Font.PLAIN;
	else try {
		FontStyle = Integer.parseInt(s);
	}
	catch (NumberFormatException e) { FontStyle = Font.PLAIN; }

	Color bgColor, txtColor;
	s = getParameter("BGColor");
	int rgb;
	if(s == null) bgColor = Color.black;
	else try {
		// Colors are decimal RGB integers, for example 16711680 gives red; new Color keeps only
		// the low 24 bits.
		rgb = Integer.parseInt(s);
		bgColor = new Color(rgb);
	} catch (NumberFormatException e) {bgColor = Color.black; }

	s = getParameter("TXTColor");
	if(s == null) txtColor = Color.white;
	else try {
		rgb = Integer.parseInt(s);
		txtColor = new Color(rgb);
	} catch (NumberFormatException e) {txtColor = Color.white; }

	CallCGI = getParameter("CallCGI");
	UserName = getParameter("UserName");

	String QuestFile;
	QuestFile = getParameter("QuestFile");
	if(QuestFile == null) {
		CurrentQuestion = -2;
		repaint();
		System.out.println("Не указан файл с вопросами");
		return;
	}

 	URL url;
 	try {
		url = new URL(getDocumentBase(), QuestFile);
	} catch (MalformedURLException e) {
		CurrentQuestion = -2;
		System.out.println("Не удалось определить расположение файла с вопросами");
		repaint();
		return;
	}

	InputStream f;
	int i;
	String s1 = "";

 	try {
		f = url.openStream();
		try {
		for( ; (i=f.read()) != -1 ;) {
			s1 += rusBukvi(i);
		}
		} finally { f.close(); }
	} catch (IOException e) {
		CurrentQuestion = -2;
		System.out.println("Ошибка ввода-вывода");
		repaint();
		return;
	}

	// Обработка файла. Пока еще в виде строки

	s = rusBukvi(13) + rusBukvi(10);
	// Splits on carriage return and line feed, so both CRLF and LF line endings work.
	StringTokenizer st = new StringTokenizer(s1, s);
	int NumTokens = st.countTokens();
	String Tokens[] = new String[NumTokens];

	int TQ, MA;
	TQ=0; MA=0;

	int j;
	// LastString counts the answers since the last question; -1 means no question has been seen
	// yet.
	int LastString = -1;
	for(j=0; j<NumTokens; j++) {
	try {
		Tokens[j] = st.nextToken();
		Tokens[j] = Tokens[j].trim();

		if (Tokens[j].length() == 0) {
			System.out.println("В файле с вопросами не должно быть пустых строк");
			CurrentQuestion = -2;
			repaint();
			return;
		}
		if (Tokens[j].substring(0, 1).equalsIgnoreCase("-")) { // ответ
			if (LastString == -1) {
				System.out.println("В первой строке должен быть вопрос!");
				CurrentQuestion=-2;
				repaint();
				return;
			}

			// Raises MA to the largest answer count of any question: with three answer lines
			// LastString goes 1, 2, 3 and MA reaches at least 3.
			if (MA < ++LastString)
				MA++;
		} else {
			TQ++;
			// A question that directly follows another question means the earlier one had no
			// answers.
			if (LastString == 0) {
				System.out.println("Один из вопросов не имеет ни одного ответа");
				CurrentQuestion=-2;
				repaint();
				return;
			}
			LastString = 0;
		}
	} catch (NoSuchElementException e) {
		System.out.println("Какая то ошибка в файле с вопросами...");
		CurrentQuestion = -2;
		repaint();
		return;
	}
	}
	if (LastString < 1) { // the file has no question, or its last question has no answers
		System.out.println(LastString == 0 ? "Один из вопросов не имеет ни одного ответа" : "В файле с вопросами нет ни одного вопроса");
		CurrentQuestion=-2;
		repaint();
		return;
	}

	// заполнилось все, ничего не обрунилось. Строки замкнуты, как надо.

	TestsQuestions = new String[TQ];
	// Every question gets MA slots; a question with fewer answers leaves its extra slots unfilled.
	TestsAnsvers = new String[TQ][MA];
	RigthAnsvers = new int [TQ];
	MaxQuestions = TQ-1;
	MaxAnsvers = MA;

	TQ=0; MA=0;
	for(j=0; j<NumTokens; j++) {
	if (Tokens[j].substring(0, 1).equalsIgnoreCase("-")) {
		// -Bla-bla-bla
		TestsAnsvers[TQ-1][MA++] = Tokens[j].substring(1);
	} else {
		// правильный ответ + вопрос
		MA = 0; //новый набор ответов

		// A question line ends with ":N", the 1-based number of its correct option; the
		// colon-separated parts before N are joined back with ":" so the text may contain colons.
		StringTokenizer st1 = new StringTokenizer(Tokens[j], ":");

		int NumTokens1 = st1.countTokens();
		if (NumTokens1<2) {
			System.out.println("Не указан номер правильного ответа");
			CurrentQuestion=-2;
			repaint();
			return;
		}

		try {
		TestsQuestions[TQ] = st1.nextToken();

		for (i=1; i<NumTokens1-1; i++) {
			TestsQuestions[TQ] += ":" + st1.nextToken();
		}
		// For example "2+2=?:3" gives the question "2+2=?" and the stored index 2.
		RigthAnsvers[TQ] = Integer.parseInt(st1.nextToken()) - 1; // короче, нумерация с нуля

		// TQ advances only when the index is not negative; otherwise the method returns anyway.
		if ((RigthAnsvers[TQ] < 0) || (RigthAnsvers[TQ++] >= MaxAnsvers)) {
			System.out.println("Номер одного из правильных ответов больше, чем максимальное число вопросов!");
			CurrentQuestion = -2;
			repaint();
			return;
		}

		} catch (NoSuchElementException e) {
			System.out.println("Какая то ошибка в файле с вопросами...");
			CurrentQuestion = -2;
			repaint();
			return;
		} catch (NumberFormatException e) {
			System.out.println("Не указан номер правильного ответа");
			CurrentQuestion = -2;
			repaint();
			return;
		}
	}
	}

	d = getSize();
	QuestFont = new Font(FontName,FontStyle,FontSize);

	setLayout(null);

	setBackground(bgColor);
	setForeground(txtColor);

	int t, k;
	// Splits the height into MaxAnsvers+2 rows: the question, one row per answer, and the OK
	// button. A height of 300 with 4 answers gives rows of 50 pixels, with OK at y=250.
	t = d.height/(MaxAnsvers+2);
	Checks = new Checkbox[MaxAnsvers];

	AllChecks.add(Question);
	Question.setFont(QuestFont);
	Question.setBounds(0, 0, d.width, t);

	AllChecks.add(OK);
	k = 50;
	OK.setBounds((d.width-k) / 2, t*(MaxAnsvers+1), k, 30);
	OK.addActionListener(this);

	for(j=0; j<=MaxAnsvers-1; j++) {
		Checks[j] = new Checkbox(TestsAnsvers[0][j], TakeOne, false);
		AllChecks.add(Checks[j]);
		Checks[j].setBounds(0, (j+1)*t, d.width, t);
		Checks[j].setFont(QuestFont);
	}

	add(AllChecks);
	AllChecks.setBounds(0, 0, d.width, d.height);

	// Setting 0 only after the whole layout is built keeps paint from touching components that are
	// not ready yet.
	CurrentQuestion = 0;
	Question.setText(TestsQuestions[0]);
	repaint();
}
}
