package app.calvenix.nativedialertest;

/** The twelve keys both keypads lay out, row by row, and the letters shown under them. */
final class DialerKeypad {
    static final String[] DIGITS={"1","2","3","4","5","6","7","8","9","*","0","#"};
    static final String[][] LETTERS={{"","ABC","DEF"},{"GHI","JKL","MNO"},{"PQRS","TUV","WXYZ"},{"","+",""}};
    private DialerKeypad(){}
    /** True only for one character that Telecom can play as a tone: 0-9, * or #. */
    static boolean isDtmf(String key){return key!=null&&key.matches("[0-9*#]");}
}
