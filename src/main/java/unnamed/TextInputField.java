package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputField extends Item implements CommandListener {
  /**
   * 비밀번호 입력 상태 (모든 비밀번호 필드가 공유한다).
   * <table>
   * <tr align="left"><th>값</th><th>의미</th></tr>
   * <tr><td>1</td><td>입력한 글자를 그대로 표시 (기본값)</td></tr>
   * <tr><td>2</td><td>글자를 '*'로 가림</td></tr>
   * <tr><td>3</td><td>전체가 가려진 상태 - 다음 입력이 내용을 대체함</td></tr>
   * </table>
   */
  private static int inputState = 1;

  // 입력 필드에 관한 내부 속성들
  private long lastKeyTime = 0L;

  private boolean lastCaseFlag = false; // 마지막 대소문자 상태

  public boolean t9Enabled = true; // T9 사용 여부

  private boolean caseSwitchable = true; // 입력 모드 전환 가능 여부

  private StringBuffer text = new StringBuffer(""); // 텍스트 내용

  /**
   * Static mask buffer shared by all password fields; its length is expected to track the text of
   * the active password field.
   */
  private StringBuffer maskedText = new StringBuffer(""); // 마스크된 텍스트 내용

  public int cursorPos = 0; // 커서 위치

  public boolean cursorVisible = true; // 커서 표시 여부

  public Font font = CommandSet.defaultFont; // 입력 문자열을 그릴 폰트

  private boolean keyLocked = false; // 키 잠김 여부

  private boolean labelInline = false; // 레이블과 같은 줄 배치 여부

  public boolean selected = false; // true이면 입력 칸 배경을 채우지 않음

  public boolean showIndicator; // 상태 표시기 표시 여부

  private int rightInset = 0; // 오른쪽 안쪽 여백

  public Item indicator; // 입력 칸 오른쪽에 그려지는 항목

  public static int blinkCounter = 0; // 커서 깜빡임 카운터

  public int maxLength = -1; // 최대 입력 글자 길이 (-1이면 무제한)

  public boolean pendingCommit = false; // 지연 입력 처리 여부

  public boolean advanceOnDown; // DOWN moves to the next item

  /** 입력 모드 이름 (abc, ABC, Abc, 123, T9) */
  private static final String[] modeNames;

  public int modeIndex = 0; // 현재 키 입력 모드에 대한 이름의 인덱스

  // 기본 텍스트 박스 입력(T9 모드)에 사용
  private GameManager display;
  private ScreenManager screenHolder;
  private TextBox textBox;
  private ActionHandler commandDelegate; // 명령 처리 위임 객체

  // false이면 다음 명령 처리 후 이전 화면으로 돌아가지 않음
  private boolean ignoreNextCommand = true;

  // 내부적으로 사용되는 속성들
  private int lastKey = -1; // 입력 대기 중인 마지막 키

  private boolean unfocused = true; // false이면 채팅 입력 상자의 배경과 테두리를 그림

  public TextInputField(String label, int type) {
    this(label, type, CommandSet.defaultFont);
  }

  private TextInputField(String label, int type, Font f) {
    this(label, type, f, CommandSet.defaultFont);
  }

  public TextInputField(String label, int type, Font font, Font labelFont) {
    super(type);
    this.font = font;

    // An empty label is treated like no label, so no label height is reserved.
    if(label != null && label.length() == 0)
      label = null;

    switch(type) {
      case 12:
      case 16:
        super.framed = false;
        super.multiline = false;
        break;

      case 17:
        super.framed = true;
        super.multiline = false;
        break;

      default:
        super.multiline = true;
    }

    if(labelFont != null)
      super.font = labelFont;

    super.label = label;
    updateLayout();

    lastCaseFlag = Item.caseFlag;

    // Type 1 starts in the "123" mode, index 3 of modeNames.
    if(type == 1)
      modeIndex = 3;
  }

  /**
   * 입력 필드 내부의 텍스트를 초기화한다.
   */
  public final void clear() {
    insertText("");
    pendingCommit = false;
  }

  /**
   * 텍스트 내용을 지정한 문자열로 바꾼다.
   */
  public final void insertText(String s) {
    clearText();

    if(s != null) {
      text.append(s);
    }

    if(super.type == 3) {

      // For type 3, s must not be null here, or s.length() throws.
      if(s.length() > 0) {
        // A pending key reveals the new text in the mask; otherwise the whole value is hidden and
        // the next key replaces it (state 3).
        if(BaseScreen.keyPending && inputState != 3) {
          BaseScreen.keyPending = false;
          inputState = 1;
          maskedText.append(text);
          lastKeyTime = System.currentTimeMillis();
        } else {
          inputState = 3;

          for(int i = 0; i < s.length(); i++) {
            maskedText.append('*');
          }
        }
      } else {
        inputState = 1;
      }

    }

    // The cursor always ends after the last character, e.g. "abc" gives 3.
    cursorPos = text.length();
  }

  /**
   * 커서의 위치를 지정한다. (0 ~ length)
   */
  public final void setCursorPosition(int pos) {
    if(pos > text.length())
      pos = text.length();

    this.cursorPos = pos;
  }

  // 레이블 줄바꿈과 항목 크기를 다시 계산한다.
  public final void updateLayout() {
    int height = super.extra == null ? 0 : super.extra.getHeight() + 2;
    String s = super.label == null ? "" : super.label;
    // Label width leaves room for the mode name drawn on the right, plus 3 pixels each side and
    // the side margin.
    super.wrapped = TextUtils.wrapText(s, super.font,
        BaseScreen.screenWidth - 3 - 3 - super.font.stringWidth(modeNames[modeIndex])
            - BaseScreen.scrollbarWidth);
    super.textHeight = super.label == null ? 0 : (super.font.getHeight() + 3) * super.wrapped.size();

    // An icon taller than the label text sets the label height instead.
    if(height > super.textHeight)
      super.textHeight = height;

    if(super.type == 12) {
      super.height = super.textHeight;
    } else if(labelInline) {
      super.height = font.getHeight() + 4;

      if(super.extra != null && super.height <= super.textHeight + 2) {
        super.height = super.textHeight + 2;
      }
    } else {
      super.height = super.textHeight + font.getHeight() + 4;
    }

    // Two extra pixels are added to every layout.
    super.height = super.height + 2;
    super.width = super.widthForced ? BaseScreen.screenWidth - rightInset - BaseScreen.scrollbarWidth
        : BaseScreen.screenWidth - rightInset;
  }

  // 키 입력을 처리한다.
  public final boolean handleKey(int keyCode) {
    if(super.type == 3) {
      // Any key in a password field first reveals a masked value (state 2) or clears a fully
      // hidden value (state 3).
      switch(inputState) {
        case 2:
          copyTextToMask();
          inputState = 1;
          break;

        case 3:
          clearText();
          inputState = 1;
          break;

        default:
      }
      lastKeyTime = System.currentTimeMillis();
    }

    if(super.owner != null) {
      super.owner.redrawPending = true;
    }

    // T9 mode (index 4) hands editing to a native TextBox; the key itself is not inserted.
    if(super.type != 3 && modeIndex == 4) {
      if(textBox == null || GameManager.getInstance().screenHolder.currentTextBox != textBox) {
        showTextBox(super.label);
      }

      return true;
    }

    char key;

    // Multi-tap keys go through TextUtils.translateKey; numeric fields and the "123" mode insert
    // the key code as a character.
    if(super.type != 1 && modeIndex != 3) {
      if(keyLocked) {
        key = (char)keyCode;
      } else {
        if(TextUtils.isModifierKey(keyCode)) {
          Item.inputPending = false;
        }

        // At the limit only a replacement of the pending character is allowed.
        if(!Item.inputPending && text.length() == maxLength) {
          return false;
        }

        key = TextUtils.translateKey(keyCode, this);
      }
    } else {
      Item.inputPending = false;
      key = (char)keyCode;
    }

    if(lastKey < 0) {
      lastKey = keyCode;
    }

    // 대문자 모드 처리 - Abc 모드는 다른 키가 눌리면 소문자로 돌아감
    if(modeIndex == 2 || modeIndex == 1) {

      key = Character.toUpperCase(key);

      // In "Abc" a different key ends the capital; normalizeMode drops back to "abc" and the
      // character is lowercased, while "ABC" stays upper.
      if(lastKey != keyCode) {
        lastKey = keyCode;
        normalizeMode();

        if(modeIndex != 1) {
          key = Character.toLowerCase(key);
        }
      }

    } else {
      key = Character.toLowerCase(key);
    }

    // 입력 글자수 제한 처리
    if(maxLength != -1) {
      // A full field takes no further character, only a replacement of the pending one.
      if(text.length() >= maxLength && !Item.inputPending) {
        return false;
      }
    }

    // 입력글을 삽입 처리한다.
    if(Item.inputPending) {
      insertChar(key);
    } else {
      if(pendingCommit) {
        moveCursorRight();
      }

      insertChar(key);
      pendingCommit = true;
    }

    Item.inputPending = true;

    if(super.listener != null) {
      super.listener.onItemSelected(this, 7);
    }

    ((BaseScreen)super.owner).needsRepaint = true;
    return true;
  }

  // 보류 중일 수 있는 모든 입력을 확정 처리
  public final void flushPending() {
    if(pendingCommit) {
      pendingCommit = false;
      moveCursorRight();
    }
  }

  /**
   * 채팅 입력 필드(유형 17)의 상자 표시 여부를 지정한다. 다른 유형은 항상 true가 된다.
   *
   * @param hide false이면 입력 상자의 배경과 테두리를 그린다
   */
  public final void setCaretHidden(boolean hide) {
    // Only type 17 can show its box frame; other types keep unfocused true.
    unfocused = super.type == 17 ? hide : true;
  }

  // 입력 필드를 그린다.
  public final void paint(Graphics g, int x, int y) {
    int w = super.width;
    int h = super.height;
    g.setClip(x, y, w, h);
    int textW = 0;
    // maskChar is used as a 6-pixel inset, not as a character.
    char maskChar = 6;
    int right = super.width - maskChar;
    int adjX = maskChar / 2;

    // 레이블과 같은 줄이면 입력 칸의 폭을 다시 계산한다.
    if(labelInline) {
      if(maxLength != -1)
        right = maskChar + font.stringWidth("W") * maxLength;
      else if(super.label != null) {
        right = super.width - super.font.stringWidth(super.label) - maskChar * 2;
      } else if(super.extra != null) {
        right = super.width - super.extra.getWidth() - maskChar * 2;
      }
    }

    int[] colors = super.owner.getColors();
    x = x + adjX;
    String s = getText();

    if(super.type == 3) {
      s = maskedText.toString();
    }

    // Clears the masked string too when the real text is empty.
    if(text.length() == 0) {
      s = "";
    }

    if(super.type == 17) {
      int boxX = x + 3 - 1;
      int top = y - 3;
      int boxWidth = super.width - (x + 3) * 2;
      int boxHeight = getHeight() + 6;

      if(super.highlighted) {
        g.setColor(colors[20]);
        g.fillRect(boxX, top, boxWidth, boxHeight + 2); // x, y, w, h
      } else if(!unfocused) {
        g.setColor(colors[7]);
        g.fillRect(boxX, top, boxWidth, boxHeight + 2); // x, y, w, h
      }

      if(!unfocused) {
        g.setColor(colors[11]);
        g.drawRect(boxX, y, boxWidth, boxHeight - 1); // x, y, w, h
      }
    }

    // 적절한 위치에 레이블을 그려낸다.
    if(labelInline) {
      if(super.label != null) {
        drawLabel(y + super.textHeight - 2, x, g, super.font, colors[6]);
      } else if(super.extra != null) {
        drawLabel(y + 2, x, g, super.font, colors[6]);
      }

      if(super.label != null || super.extra != null) {
        x = super.width - right - maskChar / 2;
      }
    } else {
      drawLabel(y + super.textHeight, x + maskChar / 2, g, super.font, colors[6]);

      if(super.highlighted && super.type != 17 && caseSwitchable) {
        if(!super.owner.showBackground) {
          int modeWidth = super.font.stringWidth(modeNames[modeIndex]);
          int modeX = super.width - maskChar - modeWidth;
          g.setColor(colors[0]);
          g.fillRect(modeX, y - 3, modeWidth + 6, super.font.getHeight() + 6);
          g.setColor(colors[6]);
        }

        g.setColor(colors[21]);
        g.drawString(modeNames[modeIndex], super.width - 3, y + super.textHeight, 8 | 32); // 8 + 32
      }

      if(super.label != null) {
        y = y + super.textHeight;
      }
    }

    if(super.type != 12 && super.type != 17) {
      int sideMargin;
      boolean hasText = false;

      if(super.highlighted) {
        g.setColor(colors[20]);
        sideMargin = 2;
      } else {
        g.setColor(super.type == 16 ? colors[15] : colors[7]);
        sideMargin = 1;
      }

      if(labelInline) {
        if(!selected) {
          g.fillRect(x, y, right, super.height); // x, y, w, h
        }
      } else if(!selected) {
        g.fillRect(x, y, right, super.height - super.textHeight); // x, y, w, h
      }

      if(super.highlighted) {
        if(!selected) {
          g.setColor(colors[10]);
        } else {
          g.setColor(colors[19]);
        }
      } else {
        g.setColor(colors[5]);
      }

      if(labelInline) {
        g.fillRect(x + sideMargin, y + sideMargin, right - 2 * sideMargin,
            super.height - 2 * sideMargin);

        g.setClip(x + sideMargin, y + sideMargin, right - 2 * sideMargin,
            super.height - 2 * sideMargin);
      } else {
        g.fillRect(x + sideMargin, y + sideMargin, right - 2 * sideMargin,
            super.height - 2 * sideMargin - super.textHeight);

        g.setClip(x + sideMargin, y + sideMargin, right - 2 * sideMargin,
            super.height - 2 * sideMargin - super.textHeight);
      }

      int startX = x + sideMargin;
      g.setFont(font);

      // 실제 그려질 글자의 폭을 구하는 과정
      if(Item.inputPending) {
        if(cursorPos + 1 != text.length()) {
          if(cursorPos < text.length()) {
            textW = font.stringWidth(s.substring(0, cursorPos + 1));
          }
        } else {
          textW = font.stringWidth(s);
        }
      } else {
        if(cursorPos < text.length())
          textW = font.stringWidth(s.substring(0, cursorPos));
        else
          textW = font.stringWidth(s);
      }

      if(textW > 0) {
        hasText = true;
      }

      // 실제 텍스트 상자에 텍스트를 그려 넣는 과정
      if(textW >= right - maskChar) {
        if(cursorPos < text.length()) {
          s = s.substring(0, Item.inputPending ? cursorPos + 1 : cursorPos);
        }

        // A fully hidden password is drawn highlighted with its own colours and no caret.
        if(super.type == 3 && inputState == 3) {
          g.setColor(colors[15]);
          g.fillRect(startX + 1, y + 2, textW, font.getHeight() - 2);
          g.setColor(colors[16]);
          g.drawString(s, startX + right - 3, y + 2, 8 | 16); // 8 + 16
        } else {
          g.setColor(super.type == 16 ? colors[15] : colors[4]);

          if(super.highlighted && !Item.inputPending) {
            drawCaret(g, startX + right - maskChar, y, hasText);
          }

          startX++;

          if(labelInline) {
            g.drawString(s, startX + right - maskChar, y + super.textHeight - 2, 8 | 32); // 8 +
            // 32
          } else {
            g.drawString(s, startX + right - maskChar, y + 2, 8 | 16); // 8 + 16
          }
        }
      } else {
        int caretX = startX + textW + 1;
        if(super.type == 3 && inputState == 3) {
          g.setColor(colors[15]);
          g.fillRect(startX + 1, y + 2, textW, font.getHeight() - 2);
          g.setColor(colors[16]);
          g.drawString(s, startX + 1, y + 2, 4 | 16); // 4 + 16
        } else {
          if(super.highlighted && !Item.inputPending) {
            drawCaret(g, caretX, y, hasText);
          }

          startX++;
          g.setColor(super.type == 16 ? colors[15] : colors[4]);

          if(labelInline) {
            g.drawString(s, startX, y + super.textHeight - 2, 4 | 32); // 4 + 32
          } else {
            g.drawString(s, startX, y + 2, 4 | 16); // 4 + 16
          }
        }
      }

      if(showIndicator) {
        indicator.paint(g, startX + right, y);
      }
    }
  }

  // 캐럿을 그려내는 메서드
  private void drawCaret(Graphics g, int x, int y, boolean hasText) {
    if(cursorVisible) {
      if(hasText) {
        // Pulls the caret back into the gap after the last glyph; moved one pixel right unless the
        // cursor is at the start.
        x -= 2;
      }

      if(cursorPos != 0) {
        x++;
      }

      int h = font.getHeight();
      g.setColor(super.owner.getColors()[11]);
      g.fillRect(x, y + 1, 1, h);
    }
  }

  // 커서 위치의 글자를 지운다.
  public final void deleteChar() {
    if(super.type == 3) {
      switch(inputState) {
        case 2:
          copyTextToMask();
          inputState = 1;
          break;

        case 3:
          clearText();
          return;

        default:
      }
      lastKeyTime = System.currentTimeMillis();
    }

    // With no pending character the cursor first steps left so the character before it is deleted.
    if(!pendingCommit)
      moveCursorLeft();

    pendingCommit = false;

    if(text.length() > 0 && cursorPos < text.length()) {
      text.deleteCharAt(cursorPos);
      if(super.owner != null)
        super.owner.redrawPending = true;

      // Deletes the same position from the mask so the two buffers stay aligned.
      if(super.type == 3)
        maskedText.deleteCharAt(cursorPos);
    }

    TextUtils.clearMultiTap();

    if(super.listener != null) {
      super.listener.onItemSelected(this, 7);
    }
  }

  // 커서를 왼쪽으로 옮기고 입력 대기를 끝낸다.
  public final boolean cancelInput() {
    if(super.type == 3) {
      switch(inputState) {
        case 2:
          copyTextToMask();
          inputState = 1;
          break;

        case 3:
          // A fully hidden password ignores cursor moves.
          return false;

        default:
      }

      lastKeyTime = System.currentTimeMillis();
    }

    // A pending character already sits at cursorPos, so only committed input moves left.
    if(!Item.inputPending)
      moveCursorLeft();

    pendingCommit = false;
    Item.inputPending = false;
    TextUtils.resetKeyState();
    return false;
  }

  // 커서를 오른쪽으로 옮기고 입력 대기를 끝낸다.
  public final boolean commitInput() {
    if(super.type == 3) {
      switch(inputState) {
        case 2:
          copyTextToMask();
          inputState = 1;
          break;

        case 3:
          return false;

        default:
      }

      lastKeyTime = System.currentTimeMillis();
    }

    Item.inputPending = false;
    pendingCommit = false;
    moveCursorRight();
    TextUtils.resetKeyState();
    return false;
  }

  /**
   * 입력을 일시 중지하고, 상태를 초기화시키는 메서드
   */
  public final void pauseInput() {
    // Pausing a visible password masks it and marks it as hidden by timing (state 2).
    if(super.type == 3 && inputState == 1) {
      maskText();
      inputState = 2;
    }

    if(pendingCommit) {
      pendingCommit = false;
      Item.inputPending = false;
      moveCursorRight();
    }
  }

  /**
   * 항목의 필드가 레이블과 한 줄에 있어야 하면 true, false면 레이블 아래 필드 배치
   */
  public final void setInline(boolean inline) {
    labelInline = inline;
    updateLayout();
  }

  // 유형 16, 17이 아닌 경우에만 여러 줄 여부를 바꾼다.
  public final void setWrapEnabled(boolean enabled) {
    if(super.type != 16 && super.type != 17) {
      super.multiline = enabled;
    }
  }

  // 입력된 텍스트를 돌려준다.
  public final String getText() {
    if (text.length() == 0) {
      return "";
    }
    return text.toString();
  }

  /**
   * 항목의 입력 모드를 지정한다.
   */
  public final void setInputMode(int mode) {
    // Switching a type-2 field to numeric clears it, since existing letters would not fit.
    if(mode == 1 && super.type == 2) {
      clearText();
    }

    if(mode == 1) {
      modeIndex = 3;
    }

    super.type = mode;
  }

  public final void setDefaultMode(int mode) {
    if(mode == 1) {
      modeIndex = 3;
    }
  }

  // 커서를 오른쪽으로 이동시키는 메서드
  public final void moveCursorRight() {
    // Moving right from the end wraps to position 0.
    if(cursorPos < text.length()) {
      ++cursorPos;
    } else if(cursorPos == text.length()) {
      cursorPos = 0;
    }
  }

  // 커서를 왼쪽으로 이동시키는 메서드
  public final void moveCursorLeft() {
    // Moving left from position 0 wraps to the end.
    if(cursorPos > 0) {
      --cursorPos;
    } else if(cursorPos == 0) {
      cursorPos = text.length();
    }
  }

  // 지정한 위치에 텍스트 삽입
  private void insertAt(String s, int pos) {
    // In a fully hidden password, non-blank text replaces the whole value instead of being
    // inserted.
    if(super.type == 3 && inputState == 3) {
      if(BaseScreen.keyPending) {
        BaseScreen.keyPending = false;
      }

      if(!TextUtils.isEmpty(s)) {
        clearText();
        text.append(s);
        maskedText.append(s);
        inputState = 1;
        cursorPos = s.length();
      }
    } else {
      StringBuffer buffer = new StringBuffer(text.toString());
      int len = 0;

      // len is the cursor after insertion, e.g. inserting "xy" at 2 in "abcd" gives 4.
      if(pos < 0) {
        buffer.insert(0, s);
        len = s.length();
      } else if(pos >= buffer.length()) {
        buffer.append(s);
        len = buffer.length();
      } else {
        buffer.insert(pos, s);
        len = pos + s.length();
      }

      String result = buffer.toString();
      int finalCursor = len;
      // insertText moves the cursor to the end, so the wanted position is restored after it.
      insertText(result);
      setCursorPosition(finalCursor);
    }
  }

  /**
   * 현재 커서 위치에 텍스트를 삽입한다.
   */
  public final void insertAtCursor(String s) {
    insertAt(s, cursorPos);
  }

  private void insertChar(char ch) {
    try {
      if(!Item.inputPending) {
        text.insert(cursorPos, ch);

        if(super.type == 3) {
          maskedText.insert(cursorPos, ch);
        }
      } else {
        // A pending multi-tap character is overwritten by inserting the new one and deleting the
        // old one after it.
        text.insert(cursorPos, ch);
        text.deleteCharAt(cursorPos + 1);

        if(super.type == 3) {
          maskedText.insert(cursorPos, ch);
          maskedText.deleteCharAt(cursorPos + 1);
        }
      }
    } catch(Exception e) {
    }
  }

  // 주기적으로 호출되어 마스크 상태와 커서 깜빡임을 갱신한다.
  public final void tick() {
    long timeSinceInput = System.currentTimeMillis() - TextUtils.getLastPressTime();

    // Masking and commit timing run only after 1600 ms without input.
    if(timeSinceInput >= 1600L) {
      if(super.type == 3 && inputState != 3) {
        // 대소문자 변경 모드 플래그 상태에 따라 입력 상태를 결정한다.
        if(lastCaseFlag != Item.caseFlag) { // Item.caseFlag 변경됨 - 대소문자 전환 처리
          lastCaseFlag = Item.caseFlag;
          inputState = 1;
          lastKeyTime = System.currentTimeMillis();

        } else {
          // 마지막 입력 후 3초가 지났으면 가림(2), 아니면 그대로 표시(1)
          inputState = (System.currentTimeMillis() - lastKeyTime > 3000L) ? 2 : 1;
        }
    
        // 입력 상태에 따라 텍스트 입력 처리
        if (inputState == 1) {
          copyTextToMask();
        } else {
          maskText();
        }
        
        // With maskPasswords set, the field is always put into the fully hidden state.
        if (InputSettings.maskPasswords && inputState != 3) {
          inputState = 3;
        }

        ((BaseScreen) super.owner).needsRepaint = true;
      }
      
      // A pending character is committed automatically after the pause and the Abc capital ends.
      if (pendingCommit) {
        moveCursorRight();
        pendingCommit = false;
        Item.inputPending = false;
        normalizeMode();
        ((BaseScreen) super.owner).needsRepaint = true;
        lastKey = -1;
      }
      
      if (maskedText.length() <= 0) {
        inputState = 1;
      }
    }

    ++blinkCounter;

    // The caret is hidden at tick 10 and shown again at tick 15, so the cycle is 15 ticks.
    if (blinkCounter == 10) {
      cursorVisible = false;
      ((BaseScreen) super.owner).needsRepaint = true;
    } else if (blinkCounter == 15) {
      updateCaseFlag();
      cursorVisible = true;
      ((BaseScreen) super.owner).needsRepaint = true;
      blinkCounter = 0;
    }
  }
  
  private void copyTextToMask() {
    int len = maskedText.length();

    if (len > 0) {
      // Rewrites the mask in place, one character at a time; assumes text is at least as long as
      // the mask.
      for (int i = 0; i < len; i++) {
        maskedText.deleteCharAt(i);
        maskedText.insert(i, text.charAt(i));
      }
    }
  }

  private void maskText() {
    int len = maskedText.length();

    if (len > 0) {
      for (int i = 0; i < len; i++) {
        maskedText.deleteCharAt(i);
        maskedText.insert(i, '*');
      }
    }
  }

  // 비활성화될 때 비밀번호를 가린다.
  public final void blur() {
    if (super.type == 3) {
      maskText();
      if (inputState != 3 && !BaseScreen.keyPending) {
        inputState = 2;
        // Moves the last key time back 3000 ms so the next tick keeps the password hidden.
        lastKeyTime -= 3000L;
      }
    }
    super.blur();
  }

  // 텍스트와 마스크 내용을 모두 지운다.
  private void clearText() {
    if (text.length() > 0) {
      text.delete(0, text.length());
      if (super.type == 3) {
        maskedText.delete(0, maskedText.length());
      }
      cursorPos = 0;
    }
    pendingCommit = false;
  }

  /**
   * 입력 필드의 내용을 모두 마스크처리한다.
   */
  public final void maskNow() {
    if (super.type == 3 && !BaseScreen.keyPending) {
      maskText();
      inputState = 3;
    }
  }

  // 대기 중인 키 표시 상태를 해제한다.
  public final void clearReveal() {
    if (BaseScreen.keyPending) {
      BaseScreen.keyPending = false;
      lastKeyTime = System.currentTimeMillis();
    }
  }

  // 다음 입력 모드로 전환한다.
  public final void cycleMode() {
    if (caseSwitchable) {
      if (super.type == 2 || super.type == 3) {
        // T9 is left out of the cycle when t9Enabled is false; password fields skip it as well.
        int count = t9Enabled ? modeNames.length : modeNames.length - 1;
        modeIndex = (modeIndex + 1) % count;
        // Each mode change flips the shared caseFlag, which onTick reads to reveal a password.
        Item.caseFlag = !Item.caseFlag;

        if (super.type == 3 && modeIndex == 4) {
          modeIndex = 0;
        }
      }

      updateCaseFlag();
    }
  }

  // 다시 이전 단계 모드로 자동 전환한다.
  private void normalizeMode() {
    if (modeIndex == 2) {
      modeIndex = 0;
    }

    updateCaseFlag();
  }

  /**
   * 현재 모드 이름을 얻어낸다.
   */
  public final String getModeName() {
    return modeNames[modeIndex];
  }

  /**
   * 키 고정 상태로 키 입력을 처리한다. endKeyHold가 호출될 때까지 키 코드는 변환 없이 문자로 들어간다.
   */
  public final void beginKeyHold(int keyCode) {
    if (!keyLocked) {
      // Guarded so a held key is only inserted once until endKeyHold.
      keyLocked = true;
      handleKey(keyCode);
    }
  }

  /**
   * 키 고정 상태를 해제한다.
   */
  public final void endKeyHold() {
    keyLocked = false;
  }

  // 기본 텍스트 박스로 입력 화면을 띄운다.
  private void showTextBox(String title) {
    display = GameManager.getInstance();
    screenHolder = display.screenHolder;
    prepareTextBox(title);
    textBox.setString(getText());
    screenHolder.showDisplayable(textBox);
  }

  // 텍스트 박스를 처음 한 번 만들고 제목을 지정한다.
  private void prepareTextBox(String title) {
    if (textBox == null) {
      // A 256-character box is created once and reused; the length limit is applied only on
      // creation.
      textBox = new TextBox("", "", 256, 0);
      textBox.setCommandListener(this);

      if (maxLength > 0) {
        textBox.setMaxSize(maxLength);
      }

      if (commandDelegate == null) {
        textBox.addCommand(CommandSet.okCommand);
      }
    }

    textBox.setTitle(title);
  }

  // 텍스트 박스의 명령 처리 메서드
  public final void commandAction(Command command, Displayable displayable) {
    if(commandDelegate == null) {
      if(command == CommandSet.okCommand) {
        insertText(textBox.getString());
      }
    } else {
      commandDelegate.onCommand(command, displayable);
    }

    // Normally returns to the previous screen; a false flag skips one return and then resets it.
    if(ignoreNextCommand) {
      screenHolder.restoreScreen();
    } else {
      ignoreNextCommand = true;
    }
  }

  // 대문자 또는 숫자 모드 여부를 공유 플래그에 반영한다.
  private void updateCaseFlag() {
    // Set for the capital and numeric modes, indexes 1 to 3.
    Item.editing = modeIndex == 1 || modeIndex == 2 || modeIndex == 3;
  }

  // 문자를 변환 없이 바로 넣는다.
  public final void typeChar(char ch) {
    if(super.type == 3) {
      switch(inputState) {
        case 2:
          copyTextToMask();
          inputState = 1;
          break;

        case 3:
          clearText();
          inputState = 1;
          break;

        default:
      }
      lastKeyTime = System.currentTimeMillis();
    }

    Item.inputPending = false;

    if(pendingCommit) {
      moveCursorRight();
    }

    char key = ch;
    insertChar(key);
    pendingCommit = true;
  }

  // 설정에 따라 공유 입력 상태를 지정한다.
  public static void setGlobalState(int state) {
    // Only takes effect when masking is on and the field is not already fully hidden.
    if(InputSettings.maskPasswords && inputState != 3) {
      inputState = state;
    }
  }

  static {
    modeNames = new String[] { "abc", "ABC", "Abc", "123", "T9" };
  }
}
