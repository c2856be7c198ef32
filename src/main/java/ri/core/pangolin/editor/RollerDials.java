package ri.core.pangolin.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Display a double value as a series of single digits with dials to change
 * the value of each digit.
 */
public class RollerDials extends JPanel implements RiGetSetValue, RollableDigit {
  /**
   * Default value for number of locations for digits to the left of the decimal
   * point.
   */
  private int _intDigits = 3;
  /**
   * Default value for number of locations for digits to the right of the
   * decimal point.
   */
  private int _fracDigits = 2;
  /**
   * This is only the default. init recomputes it from its arguments.
   */
  private int _totalDigits = _intDigits + _fracDigits;
  /**
   * Default for displaying a sign.
   */
  private boolean _signed = true;
  private int _fontSize = 20;
  private JLabel[] _digits;
  private JButton[] _butnU;
  private JButton[] _butnD;
  private JLabel _sign = new JLabel(" ");
  private JButton _signUp = new JButton("+");
  private JButton _signDn = new JButton("-");
  private JLabel _period = new JLabel(".");
  private AutoRoll _autoRoll;
  private String _digitToRoll = null;
  private boolean _rollDigitUp = false;
  
  public RollerDials() {
    init(_intDigits,_fracDigits,_signed,_fontSize);
  }
  
  /**
   * @param intDigits Number of locations for digits to the left of the decimal
   * point.
   * @param fracDigits Number of locations for digits to the right of the decimal
   * point.
   * @param signed True to display a sign.
   * @param fontSize Font size for display digits.  Zero to use a default.
   */
  public RollerDials(int intDigits, int fracDigits, boolean signed, int fontSize)
  {
    init(intDigits,fracDigits,signed,fontSize);
  }
  
  public void startIt() { _autoRoll.start(); }
  
  /**
   * Check the range (0 to dig) for any non-zero digits. 
   * @param dig Last digit to check in a range starting with digit 0.
   * @return True if all digits are zero.
   */
  private boolean checkForZero(int dig) {
    if (dig >= _totalDigits) dig = _totalDigits-1;
    for (int i=dig; i >= 0; i--) {
      if (!_digits[i].getText().equals("0")) return false;
    }
    return true;
  }
  /**
   * Decrement digit <i>i</i>.
   * @param i Digit number to decrement.
   */
  private void decrDigit(int i) {
    // Under a negative sign, decrementing grows the magnitude, so a digit counts up and carries
    // left. The borrow or carry stops at digit 0 and wraps silently, so 999.99 can roll to 000.00.
    int sign = getSign();
    if (i < 0 || i >= _totalDigits) return;
    int val = getDigit(i);
    if (sign < 0) {
      if (++val > 9) {
        val = 0;
        decrDigit(i-1);
      }
    } else {
      if (--val < 0) {
        val = 9;
        decrDigit(i-1);
      }
    }
    setDigit(i,val);
  }
  
  /**
   * Decrement the digit named by <i>cmd</i>.  The sign is set to negative if all
   * digits are zeros to allow negatives for operations using this dial panel.
   * @param cmd Digit number to decrement.
   */
  private void digitDn(String cmd) {
    int dig = Integer.parseInt(cmd);
    // The check covers digits 0 through dig. When all of them are zero, the sign turns negative
    // first so the decrement grows the magnitude: 000.00 with "-" on the last digit gives -000.01.
    if (checkForZero(dig)) setSign(-1);
    decrDigit(dig);
    // The sign is reset once every digit is zero so a negative zero is not left showing.
    if (checkForZero(_totalDigits)) setSign(1);
  }

  /**
   * Increment the digit named by <i>cmd</i>.  The sign is set to positive if all
   * digits are zeros.
   * @param cmd Digit number to increment.
   */
  private void digitUp(String cmd) {
    int dig = Integer.parseInt(cmd);
    if (checkForZero(dig)) setSign(1);
    incrDigit(dig);
    if (checkForZero(_totalDigits)) setSign(1);
  }
  
  /**
   * Return the value for digit <i>i</i>.
   * @param i Digit number (zero based, counted from the left).
   * @return The value of the digit.  Return 0 if the label is out of range.
   */
  private int getDigit(int i)
  {
    if (i >= 0 && i < _digits.length) {
      // This relies on every label holding exactly one digit character.
      return _digits[i].getText().charAt(0)-'0';
    }
    return 0;
  }
  
  /**
   * @return Value represented by dials.
   */
  public double getDoubleValue() {
    double val = 0;
    double mult = 1;
    for (int i=_intDigits-1; i >= 0; i--) {
      // Fractional digits add tenths, hundredths and so on, so "012" and "34" give 12.34, within
      // double rounding.
      val += Double.parseDouble(_digits[i].getText()) * mult;
      mult *= 10;
    }
    mult = 0.1;
    for (int i=_intDigits; i < _totalDigits; i++) {
      val += Double.parseDouble(_digits[i].getText()) * mult;
      mult *= 0.1;
    }
    return val * getSign();
  }
  
  /**
   * Fractional digits are ignored, so 012.34 gives 12 and -012.34 gives -12.
   */
  public int getIntValue() {
    int val = 0;
    int mult = 1;
    for (int i=_intDigits-1; i >= 0; i--) {
      val += Integer.parseInt(_digits[i].getText()) * mult;
      mult *= 10;
    }
    return val * getSign();
  }
  
  /**
   * Return the numeric sign.
   * @return -1 for negative, 1 otherwise.
   */
  private int getSign() {
    if (_sign.getText().equals("-")) return -1;
    return 1;
  }
  
  public String getStringValue() {
    StringBuilder sb = new StringBuilder();
    if (getSign() < 0) sb.append('-');
    boolean leadingZero = true;
    boolean placedAdigit = false;
    char c;
    for (int i=0; i < _intDigits; i++) {
      c = _digits[i].getText().charAt(0);
      if (c != '0' || (c == '0' && !leadingZero)) {
        leadingZero = false;
        sb.append(c);
        placedAdigit = true;
      }
    }
    // With every integer digit zero, a single "0" still precedes the point.
    if (!placedAdigit) sb.append('0');
    if (_fracDigits > 0) sb.append('.');

    // Trailing fractional zeros are trimmed, but the scan stops at the first fractional slot, so
    // one fractional digit always stays. 012.30 gives "12.3" and 000.00 gives "0.0".
    int fcnt = _totalDigits-1;
    boolean done = false;
    for (int i=_totalDigits-1; !done; i--) {
      fcnt = i;
      if (i <= _intDigits) done = true;
      else if (_digits[i].getText().charAt(0) != '0') done = true;
    }

    for (int i=_intDigits; i <= fcnt; i++) {
      c = _digits[i].getText().charAt(0);
      sb.append(c);
    }
    
    return sb.toString();
  }
  
  /**
   * Increment digit <i>i</i>.
   * @param i Digit number to increment.
   */
  private void incrDigit(int i) {
    // Mirror of decrDigit. Under a negative sign, incrementing shrinks the magnitude.
    int sign = getSign();
    if (i < 0 || i >= _totalDigits) return;
    int val = getDigit(i);
    if (sign < 0) {
      if (--val < 0) {
        val = 9;
        incrDigit(i-1);
      }
    } else {
      if (++val > 9) {
        val = 0;
        incrDigit(i-1);
      }
    }
    setDigit(i,val);
  }

  private void init(int intDigits, int fracDigits, boolean signed, int fontSize)
  {
    _intDigits = intDigits;
    _fracDigits = fracDigits;
    _totalDigits = _intDigits + _fracDigits;
    _signed = signed;
    // Zero or a negative size keeps the default of 20.
    if (fontSize > 0) _fontSize = fontSize;
    
    // The arrays must exist before guiInit fills them. _autoRoll is created last, and startIt
    // depends on it.
    _digits = new JLabel[_totalDigits];
    _butnU = new JButton[_totalDigits];
    _butnD = new JButton[_totalDigits];
    
    guiInit();
    _autoRoll = new AutoRoll(this);
  }
  
  private void guiInit() {
    setLayout(new BorderLayout());

    JPanel pnlC = new JPanel(new BorderLayout());

    pnlC.setBorder(new EmptyBorder(5,5,5,5));

    // Each grid has three rows filled in order: digits, then "+" buttons, then "-" buttons. Every
    // row of a panel must receive the same number of components so that buttons line up under
    // their digit.
    JPanel pnlCL = new JPanel(new GridLayout(3,0));
    JPanel pnlCM = new JPanel(new GridLayout(3,0));
    JPanel pnlCR = new JPanel(new GridLayout(3,0));

    pnlC.add(pnlCL,BorderLayout.WEST);
    pnlC.add(pnlCM,BorderLayout.CENTER);
    pnlC.add(pnlCR,BorderLayout.EAST);

    add(pnlC,BorderLayout.CENTER);
    
    Font font = new Font("SansSerif",Font.PLAIN,_fontSize);
    // At the default size of 20, these give 14 for buttons and 26 for the period.
    Font sfont = new Font("SansSerif",Font.PLAIN,(int)(_fontSize*0.7));
    Font lfont = new Font("SansSerif",Font.PLAIN,(int)(_fontSize*1.3));

    Border border = new BevelBorder(BevelBorder.LOWERED);

    int j=0;
    for (int i=0; i < _totalDigits; i++) {
      _digits[i] = new JLabel("0");
      _digits[i].setFont(font);
      _digits[i].setBorder(border);
      _digits[i].setHorizontalAlignment(SwingConstants.CENTER);
      _butnU[i] = new JButton("+");
      _butnU[i].setFont(sfont);
      // The action command is the digit index that digitUp and digitDn parse back, so j must match
      // i.
      _butnU[i].setActionCommand(String.valueOf(j));
      _butnD[i] = new JButton("-");
      _butnD[i].setFont(sfont);
      _butnD[i].setActionCommand(String.valueOf(j));
      j++;
    }
    if (_fracDigits > 0) {
      _period.setFont(lfont);
      _period.setHorizontalAlignment(SwingConstants.CENTER);
    }
    if (_signed) {
      _sign.setFont(font);
      _sign.setBorder(border);
      _sign.setHorizontalAlignment(SwingConstants.CENTER);
      _signUp.setFont(sfont);
      _signDn.setFont(sfont);
    }
    j=0;
    if (_signed) pnlCL.add(_sign);
    for (int i=0; i < _intDigits; i++) pnlCL.add(_digits[j++]);
    if (_fracDigits > 0) {
      pnlCM.add(_period);
    }
    for (int i=0; i < _fracDigits; i++) {
      pnlCR.add(_digits[j++]);
    }
    j=0;
    if (_signed) pnlCL.add(_signUp);
    for (int i=0; i < _intDigits; i++) {
      pnlCL.add(_butnU[j++]);
    }
    for (int i=0; i < _fracDigits; i++) {
      pnlCR.add(_butnU[j++]);
    }
    j=0;
    if (_signed) pnlCL.add(_signDn);
    for (int i=0; i < _intDigits; i++) {
      pnlCL.add(_butnD[j++]);
    }
    for (int i=0; i < _fracDigits; i++) {
      pnlCR.add(_butnD[j++]);
    }

    ActionListener signLstnr = new ActionListener() {
      public void actionPerformed(ActionEvent e) { toggleSign(); }
    };
    
    MouseListener mlstnr = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // One step rolls at once on press. Further steps are left to _autoRoll until release.
        rollDigit();
        _autoRoll.setOn();
      }
      public void mouseReleased(MouseEvent e) { _autoRoll.setOff(); }
    };

    ChangeListener uplstnr = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          // Any change of a button's state records which digit and direction to roll. rollDigit
          // does nothing until one is recorded.
          _digitToRoll = ((AbstractButton)e.getSource()).getActionCommand();
          _rollDigitUp = true;
        }
        catch (ClassCastException ex) { }
      }
    };

    ChangeListener dnlstnr = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        try {
          _digitToRoll = ((AbstractButton)e.getSource()).getActionCommand();
          _rollDigitUp = false;
        }
        catch (ClassCastException ex) { }
      }
    };
    
    for (int i=0; i < _totalDigits; i++) {
      _butnU[i].addChangeListener(uplstnr);
      _butnD[i].addChangeListener(dnlstnr);
      _butnU[i].addMouseListener(mlstnr);
      _butnD[i].addMouseListener(mlstnr);
    }

    _signUp.addActionListener(signLstnr);
    _signDn.addActionListener(signLstnr);
  }
  
  public void rollDigit() {
    if (_digitToRoll != null) {
      if (_rollDigitUp) {
        digitUp(_digitToRoll);
      } else {
        digitDn(_digitToRoll);
      }
    }
  }
  /**
   * Set the value for digit <i>i</i>.
   * @param i Digit number (zero based, counted from the left).
   * @param val The digit to display (0..9).
   */
  private void setDigit(int i, int val)
  {
    if (i >= 0 && i < _digits.length) {
      _digits[i].setText(String.valueOf(val));
    }
  }
  
  /**
   * Set all digits to 9 when value will not fit in display.
   */
  private void setOverflow() {
    for (int i=0; i < _totalDigits; i++) _digits[i].setText("9");
  }
  
  /**
   * Display the sign as negative or positive.
   * @param i Negative for a negative sign, otherwise positive.
   */
  private void setSign(int i) {
    // Unsigned dials never show "-", so getSign always returns 1 for them.
    if (_signed) {
      if (i < 0) _sign.setText("-");
      else _sign.setText(" ");
    }
  }

  public void setValue(double val) {
    setValue(String.valueOf(val));
  }
  
  public void setValue(int val) {
    setValue(String.valueOf(val));
  }
  
  public void setValue(String s) {
    boolean foundDigit=false;
    boolean foundE = false;
    // The sign is cleared first so a previous negative value does not carry over.
    setSign(1);
    StringBuilder sb = new StringBuilder();
    int decPos = -1;
    
    for (int i=0; i < s.length() && !foundE; i++) {
      char c = s.charAt(i);
      // Only a minus sign seen before any digit counts.
      if      (c == '-' && !foundDigit) setSign(-1);
      if      (Character.isDigit(c)) {
        foundDigit=true;
        sb.append(c);
      } else if (c == '.') decPos = sb.length();
      else if (c == 'e' || c == 'E') foundE=true;  // exponent next
    }

    int digCnt = sb.length();
    if (decPos < 0) decPos = digCnt;  // no decimal point, set after last digit.
    if (foundE) {
      // The exponent moves the decimal point by its value; text that is no number is ignored.
      int ePos = Math.max(s.indexOf('e'), s.indexOf('E'));
      try { decPos += Integer.parseInt(s.substring(ePos+1)); } catch (NumberFormatException ex) { }
    }

    // decPos counts the integer digits read, and the difference is the left padding. With three
    // integer digits, "12.5" gives "125", decPos 2 and one pad, so the display shows 012.50.
    int lzCnt = _intDigits - decPos;
    if (lzCnt >= 0) {
      for (int i=0; i < lzCnt; i++) sb.insert(0,'0');
      s = sb.toString();
      // Fractional digits beyond the display are dropped by setDigit's bounds check. They are
      // truncated, not rounded: "1.236" shows 001.23.
      for (int i=0; i < s.length(); i++) {
        setDigit(i,s.charAt(i)-'0');
      }
      for (int i=s.length(); i < _totalDigits; i++) {
        setDigit(i,0);
      }
    } else {
      // An integer part wider than the display shows all nines. The sign found above is kept.
      setOverflow();
    }
  }
  
  protected void toggleSign() {
    if (getSign() < 0) setSign(1);
    else setSign(-1);
  }
}
