package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Chat
{
    public final void initScrollPosition()
    {
        if (!this.initPending)
        {
            return;
        }
        int _elementCount;
        int _scrollTarget = 0;
        if ((_elementCount = this.getLineCount()) > 0)
        {
            int _lastLineStart = ((MessageLine)this.lines.elementAt(_elementCount - 1)).weight;
            if (_lastLineStart > ChatItem.visibleRows)
            {
                _scrollTarget = _lastLineStart - ChatItem.visibleRows + 1;
            }
        }
        this.firstVisibleLine = _scrollTarget;
        this.initPending = false;
    }

    public Chat(final String _speaker)
    {
        this.speaker = _speaker;
        this.displayedSpeaker = _speaker;
        this.width = CommandSet.screenWidth;
        this.lines = new Vector(15, 1);
        CommandSet.defaultFont.stringWidth("<");
    }

    public final void setSpeaker(final String _newSpeaker)
    {
        if (TextUtils.equalsIgnoreCase(this.speaker, this.displayedSpeaker))
        {
            this.displayedSpeaker = _newSpeaker;
        }
        this.speaker = _newSpeaker;
    }

    public final int getLineCount()
    {
        return this.lines.size();
    }

    public final int getCursorLine()
    {
        if (this.cursorLine > this.getLineCount() - 1)
        {
            return 0;
        }
        return this.cursorLine;
    }

    public final int getCursorType()
    {
        int _messageType = 0;
        if (this.lines.size() > 0)
        {
            if (this.cursorLine > this.getLineCount() - 1)
            {
                _messageType = ((MessageLine)this.lines.elementAt(this.getLineCount() - 1)).kind;
            }  else
            {
                _messageType = ((MessageLine)this.lines.elementAt(this.cursorLine)).kind;
            }
        }
        return _messageType;
    }

    public final String getParagraphText()
    {
        final Vector _lineVector = this.lines;
        final int _totalLines = _lineVector.size();
        final StringBuffer _paragraphBuffer = new StringBuffer();
        if (this.cursorLine >= 0 && this.cursorLine < _totalLines)
        {
            _paragraphBuffer.append(((MessageLine)_lineVector.elementAt(this.cursorLine)).label.trim());
            int _scanIndex = this.cursorLine;
            while (_scanIndex >= 0)
            {
                if (((MessageLine)_lineVector.elementAt(_scanIndex--)).parent == null)
                {
                    break;
                }
                _paragraphBuffer.insert(0, ((MessageLine)_lineVector.elementAt(_scanIndex)).label.trim());
            }

            int _scanIndex2 = this.cursorLine;
            while (_scanIndex2 < _totalLines)
            {
                if (((MessageLine)_lineVector.elementAt(_scanIndex2++)).next == null)
                {
                    break;
                }
                _paragraphBuffer.append(((MessageLine)_lineVector.elementAt(_scanIndex2)).label.trim());
            }

        }
        return _paragraphBuffer.toString();
    }

    public final void scroll(final int _scrollDirection)
    {
        final ChatItem _chatItem = AppController.getInstance().chatItem;
        this.atLimit = false;
        if (_chatItem == null)
        {
            return;
        }

        final int _lineCount = this.getLineCount();
        int _cursorWeight = 0;
        if (_lineCount > 0)
        {
            this.lastLineY = ((MessageLine)this.lines.elementAt(_lineCount - 1)).weight;
            if (this.cursorLine > _lineCount - 1)
            {
                this.cursorLine = _lineCount - 1;
            }
            final MessageLine _cursorLine = (MessageLine)this.lines.elementAt(this.cursorLine);
            _cursorWeight = _cursorLine.weight;
        }

        if (_scrollDirection >= 0)
        {
            if (_cursorWeight < this.firstVisibleLine || _cursorWeight > this.firstVisibleLine + ChatItem.visibleRows)
            {
                this.cursorLine = 0;
            }

            if (this.selectedIndex < _lineCount)
            {
                int _currentLine = this.cursorLine;
                final int _previousCursorLine = this.cursorLine;
                int _lineWeight;

                do
                {
                    final MessageLine _line = (MessageLine)this.lines.elementAt(_currentLine);
                    final int _lineType = _line.kind;
                    if ((_lineWeight = _line.weight) >= this.firstVisibleLine)
                    {
                        if (_lineType != 1 && _lineType != 2 && this.cursorLine < _currentLine && _lineWeight < this.firstVisibleLine + ChatItem.visibleRows)
                        {
                            final int _paragraphEnd = this.findParagraphEnd(_currentLine);
                            this.selectedIndex = _paragraphEnd;
                            this.cursorLine = _paragraphEnd;
                            if (this.isSameParagraph(_previousCursorLine, _paragraphEnd))
                            {
                                break;
                            }
                            return;
                        }

                        // Reached the last line: pin the view to the bottom.
                        if (_currentLine >= _lineCount - 1 && this.firstVisibleLine + ChatItem.visibleRows > this.lastLineY)
                        {
                            this.selectedIndex = _currentLine;
                            this.atLimit = true;
                            this.cursorLine = this.lines.size() - 1;
                            this.firstVisibleLine = this.lastLineY - ChatItem.visibleRows + 1;
                            if (this.firstVisibleLine < 0)
                            {
                                this.firstVisibleLine = 0;
                            }
                            return;
                        }
                    }
                }
                while (++_currentLine < _lineCount && this.firstVisibleLine + ChatItem.visibleRows >= _lineWeight);

                if (this.firstVisibleLine + ChatItem.visibleRows <= this.lastLineY)
                {
                    ++this.firstVisibleLine;
                }
            }
        } else if (this.selectedIndex >= 0)
        {
            if (_cursorWeight < this.firstVisibleLine || _cursorWeight > this.firstVisibleLine + ChatItem.visibleRows)
            {
                this.cursorLine = _lineCount - 1;
            }

            final int _startLine = this.cursorLine;
            int _currentLine = this.cursorLine;
            if (this.jumpToEnd)
            {
                this.cursorLine = _lineCount;
            }

            int _lineWeight;
            do
            {
                if (_currentLine < 0)
                {
                    return;
                }
                final MessageLine _line = (MessageLine)this.lines.elementAt(_currentLine);
                final int _lineType = _line.kind;
                if ((_lineWeight = _line.weight) <= this.firstVisibleLine + ChatItem.visibleRows && _lineType != 1 && _lineType != 2 && this.cursorLine > _currentLine && _lineWeight >= this.firstVisibleLine)
                {
                    final int _paragraphStart = this.findParagraphStart(_currentLine);
                    this.selectedIndex = _paragraphStart;
                    this.cursorLine = _paragraphStart;
                    if (!this.isSameParagraph(_startLine, _paragraphStart) || this.jumpToEnd)
                    {
                        return;
                    }
                    break;
                }
            }
            while (--_currentLine >= 0 && _lineWeight >= this.firstVisibleLine - 1);

            if (this.firstVisibleLine >= 1)
            {
                --this.firstVisibleLine;
            }
            if (this.cursorLine > _lineCount - 1)
            {
                this.cursorLine = _lineCount - 1;
            }
        }
    }

    public final boolean isSameParagraph(final int _startIndex, final int _targetIndex)
    {
        final int _totalLines = this.getLineCount();
        final Vector _lineVector = this.lines;
        if (_startIndex >= 0 && _startIndex < _totalLines && _targetIndex >= 0 && _targetIndex < _totalLines)
        {
            _lineVector.elementAt(_startIndex);
            int _scanIndex = _startIndex;
            while (_scanIndex < _totalLines && ((MessageLine)_lineVector.elementAt(_scanIndex++)).next != null)
            {
                if (_scanIndex == _targetIndex)
                {
                    return true;
                }
            }

            _scanIndex = _startIndex;
            while (_scanIndex >= 0)
            {
                if (((MessageLine)_lineVector.elementAt(_scanIndex--)).parent == null)
                {
                    return false;
                }
                if (_scanIndex == _targetIndex)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private int findParagraphEnd(final int _lineIndex)
    {
        int _endIndex = _lineIndex;
        final int _totalLines = this.getLineCount();
        final Vector _lineVector = this.lines;
        final MessageLine _currentLine = (MessageLine)_lineVector.elementAt(_lineIndex);
        if (_lineIndex < 0 || _lineIndex >= _totalLines || (_currentLine.kind & 0x1C) != _currentLine.kind)
        {
            return _endIndex;
        }

        int _scanIndex = _lineIndex;
        while (_scanIndex < _totalLines)
        {
            final MessageLine _nextLine;
            if ((_nextLine = (MessageLine)_lineVector.elementAt(_scanIndex++)).next == null || _nextLine.next.weight >= this.firstVisibleLine + ChatItem.visibleRows)
            {
                break;
            }
            _endIndex = _scanIndex;
        }

        return _endIndex;
    }

    private int findParagraphStart(final int _lineIndex)
    {
        int _startIndex = _lineIndex;
        final int _totalLines = this.getLineCount();
        final Vector _lineVector = this.lines;
        final MessageLine _currentLine = (MessageLine)_lineVector.elementAt(_lineIndex);
        if (_lineIndex < 0 || _lineIndex >= _totalLines || (_currentLine.kind & 0x1C) != _currentLine.kind)
        {
            return _startIndex;
        }

        int _scanIndex = _lineIndex;
        while (_scanIndex >= 0)
        {
            final MessageLine _previousLine;
            if ((_previousLine = (MessageLine)_lineVector.elementAt(_scanIndex--)).parent == null || _previousLine.parent.weight < this.firstVisibleLine)
            {
                break;
            }
            _startIndex = _scanIndex;
        }

        return _startIndex;
    }

    private void addSegment(final int _smileyId, final String _smileyName, final int _unusedX, final int _unusedLength, final int _x, final String _tag, final int _lineNumber)
    {
        this.addSegment(_smileyId, _smileyName, _x, _tag, _lineNumber);
    }

    private void addSegment(final int _smileyId, final String _smileyName, final int _x, final String _tag, final int _lineNumber)
    {
        final MessageLine _segment = new MessageLine(_smileyId, _smileyName, _tag, _lineNumber, _x);
        this.lines.addElement(_segment);
        this.pendingLines.addElement(_segment);
    }

    public final int getSelectedLineY()
    {
        int _weight = 0;
        if (this.lines.size() > 0)
        {
            _weight = ((MessageLine)this.lines.elementAt(this.selectedIndex)).weight;
        }
        return _weight;
    }

    public final void scrollToBottom()
    {
        final int _elementCount;
        if ((_elementCount = this.getLineCount()) <= 0)
        {
            return;
        }

        this.firstVisibleLine = ((MessageLine)this.lines.elementAt(_elementCount - 1)).weight - ChatItem.visibleRows + 1;
        if (this.firstVisibleLine < 0)
        {
            this.firstVisibleLine = 0;
        }
    }

    public final void pageDown(final int _unused)
    {
        this.scroll(1);
    }

    public final void pageUp(final int _unused)
    {
        this.scroll(-1);
    }

    public final void addMessage(final String _messageText, final String _prefix, final Account _account)
    {
        this.addMessage(_messageText, _prefix, _account, null);
    }

    private void addMessage(final String _messageText, final String _prefix, final Account _account, final String _unusedExtra)
    {
        try{

            synchronized (this.lines)
            {
                boolean _autoScroll = false;
                if (this.width == 0)
                {
                    this.width = BaseScreen.screenWidth;
                }

                String _speakerName = "";
                if (_prefix.equals("<"))
                {
                    _speakerName = _account.getDisplayName();
                    _autoScroll = true;
                } else if (_prefix.equals(">"))
                {
                    _speakerName = this.speaker;
                }

                final String _formattedName = TextUtils.truncate(_speakerName, CommandSet.defaultFont, AppController.maxNameWidth);
                final String _prefixedName = _formattedName + ": ";
                final int _nameWidth = CommandSet.defaultFont.stringWidth(_prefixedName);
                this.textX = this.width - _nameWidth;
                this.wrapWidth = this.width - this.margin;

                this.trimOldLines();

                if (_prefix.equals(">"))
                {
                    if (StatusBar.getInstance() != null)
                    {
                        StatusBar.getInstance().hasNewIm = true;
                    }
                }

                if (this.lines.size() == 0 || this.selectedIndex == this.lines.size() || (this.selectedIndex >= this.lines.size() - 1 && this.jumpToEnd))
                {
                    _autoScroll = true;
                }

                this.layoutMessage(_account, _messageText, this.wrapWidth, _prefix, this.textX);
                if (_autoScroll)
                {
                    this.scrollToBottom();
                    this.selectedIndex = this.lines.size() - 1;
                }

            }

            this.lastUpdate = System.currentTimeMillis();
        }catch (final Exception _exception) {return;}
    }

    private void layoutMessage(final Account _account, final String _messageText, final int _wrapWidth, final String _tag, final int _textX)
    {
        this.lineWidth = 0;
        this.segmentX = 0;
        this.wrapped = false;
        this.wrapWidth = _wrapWidth;
        this.textX = _textX;
        this.lineTag = _tag;
        this.pendingLines = new Vector();
        final int _startLine = this.lineNumber;
        final Vector _scratch = new Vector();
        final Vector _typeList = new Vector();
        final String _text = _messageText;
        int _matchCount = 0;

        // First pass matches are of kind 4, the ones added by the second pass of kind 16.
        final Vector _firstMatches = TextUtils.findLinks(_text, _scratch);
        for (; _firstMatches.size() > _matchCount; _matchCount++)
        {
            _typeList.addElement("4");
        }

        TextUtils.resetToken();
        final Vector _allMatches;
        TextUtils.normalizeMatches(_allMatches = TextUtils.findHighlights(_text.trim(), _firstMatches));
        for (; _allMatches.size() > _matchCount; _matchCount++)
        {
            _typeList.addElement("16");
        }

        final int[] _positions = new int[_allMatches.size()];
        final int[] _lengths = new int[_allMatches.size()];
        final int[] _types = new int[_allMatches.size()];

        for (int i = 0; i < _allMatches.size(); i++)
        {
            final String _match = (String)_allMatches.elementAt(i);
            _positions[i] = _text.indexOf(_match);
            _lengths[i] = _match.length();
            _types[i] = Integer.parseInt((String)_typeList.elementAt(i));
        }

        // Order the matches by their position in the text.
        for (int i = 0; i < _positions.length; i++)
        {
            for (int j = i + 1; j < _positions.length; j++)
            {
                if (_positions[i] > _positions[j])
                {
                    final int _tmpPos = _positions[i];
                    final int _tmpLen = _lengths[i];
                    final int _tmpType = _types[i];
                    _positions[i] = _positions[j];
                    _positions[j] = _tmpPos;
                    _lengths[i] = _lengths[j];
                    _lengths[j] = _tmpLen;
                    _types[i] = _types[j];
                    _types[j] = _tmpType;
                }
            }
        }

        final int _totalMatches = _allMatches.size();
        int _currentX = 0;
        if (_totalMatches > 0)
        {
            for (int i = 0; i < _totalMatches; i++)
            {
                final int _matchLength = _lengths[i];
                final int _matchPos = _positions[i];

                if (_currentX < _matchPos)
                {
                    final String _plainText = _messageText.substring(_currentX, _matchPos);
                    final char[] _charArray = _plainText.toCharArray();
                    if ('\u0002' != _charArray[0] && '\u0001' != _charArray[0] || _charArray.length != 1)
                    {
                        this.wrapText(_account, _plainText, 1);
                    }
                } else if (_currentX > _matchPos + 1)
                {
                    continue;
                }

                this.wrapText(_account, _messageText.substring(_matchPos, _matchPos + _matchLength), _types[i]);
                _currentX = _matchPos + _matchLength;
            }

            if (_currentX < _messageText.length())
            {
                this.wrapText(_account, _messageText.substring(_currentX, _messageText.length()), 1);
            }
        } else
        {
            this.wrapText(_account, _messageText.substring(0, _messageText.length()), 1);
        }

        if (this.lineWidth > 0)
        {
            this.lineNumber++;
        }

        setGroupId(this.pendingLines, this.lineNumber - _startLine);
        this.pendingLines = null;
    }

    private void wrapText(final Account _account, String _text, final int _type)
    {
        final Font _font = CommandSet.defaultFont;
        int _lineStart = 0;
        int _segmentStart = 0;
        final char[] _charArray = _text.toCharArray();
        this.lastSegment = null;
        if (_charArray.length > 0 && _charArray[0] == '\0')
        {
            _charArray[0] = ' ';
            _text = new String(_charArray);
        }

        int _breakPoint = 0;
        final int _reservedWidth = GameManager.resources.getInt(153, 10);
        int _wrapLimit = this.wrapWidth;
        for (int _charIndex = 0; _charIndex < _text.length(); _charIndex++)
        {
            final int _availableWidth = !this.wrapped ? this.textX : this.wrapWidth;
            _wrapLimit = _availableWidth - _reservedWidth - 3 * BaseScreen.scrollbarWidth;
            final int _emoticonMatchCount;
            if (!_account.protocol.equals("gtlk") && (_emoticonMatchCount = matchSmiley(_account, _charArray, _charIndex)) != 0)
            {
                if (this.lineWidth + _account.getSmileyWidth() > _wrapLimit)
                {
                    if (_segmentStart != _charIndex)
                    {
                        this.addSegment(new MessageLine(_text.substring(_segmentStart, _charIndex), this.lineTag, this.lineNumber, this.segmentX, _type));
                    }

                    this.segmentX = 0;
                    _segmentStart = _charIndex;
                    this.lineNumber++;
                    if (this.lineTag != null && !this.lineTag.equals("/"))
                    {
                        this.lineTag = null;
                    }

                    this.wrapped = true;
                    this.lineWidth = 0;
                    // Go back so the smiley is placed again on the new line.
                    _charIndex--;
                } else
                {
                    if (_segmentStart != _charIndex)
                    {
                        this.addSegment(new MessageLine(_text.substring(_segmentStart, _charIndex), this.lineTag, this.lineNumber, this.segmentX, _type));
                        this.segmentX += _font.substringWidth(_text, _segmentStart, _charIndex - _segmentStart);
                    }

                    final int _smileyId = _account.findSmiley(new String(_charArray, _charIndex, _emoticonMatchCount + 1));
                    this.addSegment(_smileyId, _account.smileyCodes[_smileyId], this.segmentX, _charArray.length, this.segmentX, this.lineTag, this.lineNumber);
                    this.segmentX += _account.getSmileyWidth();
                    _segmentStart = _charIndex + _emoticonMatchCount + 1;
                    _breakPoint = _charIndex + _emoticonMatchCount + 1;
                    this.lineWidth += _account.getSmileyWidth();
                    _charIndex += _emoticonMatchCount;
                }
            } else if (_text.charAt(_charIndex) != '\n' && _text.charAt(_charIndex) != '\r')
            {
                if (_text.charAt(_charIndex) == ' ')
                {
                    _breakPoint = _charIndex + 1;
                    this.lineWidth += _font.stringWidth(" ");
                } else
                {
                    final int _charWidth = _font.substringWidth(_text, _charIndex, 1);
                    if (this.lineWidth + _charWidth >= _wrapLimit)
                    {
                        if (_lineStart != _breakPoint)
                        {
                            this.addSegment(new MessageLine(_text.substring(_segmentStart, _breakPoint), this.lineTag, this.lineNumber, this.segmentX, _type));
                            this.segmentX += _font.substringWidth(_text, _segmentStart, _breakPoint - _segmentStart);
                            _charIndex = _breakPoint;
                        } else
                        {
                            this.addSegment(new MessageLine(_text.substring(_segmentStart, _charIndex), this.lineTag, this.lineNumber, this.segmentX, _type));
                            this.segmentX += _font.substringWidth(_text, _segmentStart, _charIndex - _segmentStart);
                        }

                        this.segmentX = 0;
                        _segmentStart = _charIndex;
                        this.lineNumber++;
                        if (this.lineTag != null && !this.lineTag.equals("/"))
                        {
                            this.lineTag = null;
                        }

                        this.wrapped = true;
                        _lineStart = _charIndex;
                        _breakPoint = _charIndex;
                        this.lineWidth = 0;
                    } else
                    {
                        this.lineWidth += _charWidth;
                    }
                }
            } else
            {
                if (_segmentStart == _charIndex)
                {
                    this.addSegment(new MessageLine(" ", this.lineTag, this.lineNumber, this.segmentX, 1));
                } else if (_segmentStart != _charIndex)
                {
                    this.addSegment(new MessageLine(_text.substring(_segmentStart, _charIndex), this.lineTag, this.lineNumber, this.segmentX, _type));
                    this.segmentX += _font.substringWidth(_text, _segmentStart, _breakPoint - _segmentStart);
                }

                if (_charIndex + 1 < _text.length() && _text.charAt(_charIndex + 1) == '\n' && _text.charAt(_charIndex) == '\r')
                {
                    ++_charIndex;
                }

                this.segmentX = 0;
                _segmentStart = _charIndex + 1;
                this.lineNumber++;
                if (this.lineTag != null && !this.lineTag.equals("/"))
                {
                    this.lineTag = null;
                }

                this.wrapped = true;
                _lineStart = _charIndex + 1;
                _breakPoint = _charIndex + 1;
                this.lineWidth = 0;
            }
        }

        if (_lineStart < _text.length())
        {
            if (_segmentStart < _text.length())
            {
                final String _remainingText = _text.substring(_segmentStart, _text.length());
                this.addSegment(new MessageLine(_remainingText, this.lineTag, this.lineNumber, this.segmentX, _type));
                this.segmentX += _font.stringWidth(_remainingText);
            }

            if (this.lineTag != null && !this.lineTag.equals("/"))
            {
                this.lineTag = null;
            }

            if (this.lineWidth + _font.stringWidth(" ") >= _wrapLimit)
            {
                this.segmentX = 0;
                this.lineWidth = 0;
                this.lineNumber++;
                this.wrapped = true;
                return;
            }

            this.lineWidth += _font.stringWidth(" ");
            if (_type != 1)
            {
                this.segmentX += _font.stringWidth(" ");
            }
        }
    }

    private void addSegment(final MessageLine _segment)
    {
        this.lines.addElement(_segment);
        this.pendingLines.addElement(_segment);
        if (this.lastSegment != null)
        {
            this.lastSegment.next = _segment;
            _segment.parent = this.lastSegment;
        }
        this.lastSegment = _segment;
    }

    private static void setGroupId(final Vector _segments, final int _groupId)
    {
        for (int _index = 0; _index < _segments.size(); ++_index)
        {
            final MessageLine _segment;
            (_segment = (MessageLine)_segments.elementAt(_index)).depth = _groupId;
        }

    }

    private static int matchSmiley(final Account _account, final char[] _characters, final int _startIndex)
    {
        int _matchLength = 0;
        int _index = _startIndex;
        if (_characters[_index] == ':' || _characters[_index] == '8' || _characters[_index] == '>' || _characters[_index] == ';' || _characters[_index] == 'O' || _characters[_index] == '=' || _characters[_index] == '(' || _characters[_index] == '@' || _characters[_index] == 'B' || _characters[_index] == 'X' || _characters[_index] == '~' || _characters[_index] == '3' || _characters[_index] == '%' || _characters[_index] == '*' || _characters[_index] == 'L' || _characters[_index] == '<' || _characters[_index] == '[' || _characters[_index] == '$' || _characters[_index] == '0' || _characters[_index] == '8' || _characters[_index] == '|' || _characters[_index] == '^' || _characters[_index] == '+' || _characters[_index] == ')' || _characters[_index] == ']' || _characters[_index] == '#' || _characters[_index] == '/' || _characters[_index] == '}' || _characters[_index] == '-' || _characters[_index] == 'Q' || _characters[_index] == 'P')
        {
            int _emoticonIndex = 0;
            if ((_index + 10 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 11))) >= 0))
            {
                _matchLength = 10;
            } else if ((_index + 9 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 10))) >= 0))
            {
                _matchLength = 9;
            } else if ((_index + 8 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 9))) >= 0))
            {
                _matchLength = 8;
            } else if ((_index + 7 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 8))) >= 0))
            {
                _matchLength = 7;
            } else if ((_index + 6 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 7))) >= 0))
            {
                _matchLength = 6;
            } else if ((_index + 5 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 6))) >= 0))
            {
                _matchLength = 5;
            } else if ((_index + 4 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 5))) >= 0))
            {
                _matchLength = 4;
            } else if ((_index + 3 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 4))) >= 0))
            {
                _matchLength = 3;
            } else if ((_index + 2 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 3))) >= 0))
            {
                _matchLength = 2;
            } else if ((_index + 1 < _characters.length && (_emoticonIndex = _account.findSmiley(new String(_characters, _index, 2))) >= 0))
            {
                _matchLength = 1;
            }
        }

        return _matchLength;
    }

    // Drops the oldest messages while more than 100 lines are stored.
    private void trimOldLines()
    {
        try
        {
            int _removedWeightTotal = 0;
            int _removedLineCount = 0;

            while (this.lineNumber > 100)
            {
                final int _groupStartWeight = ((MessageLine)this.lines.elementAt(0)).weight;
                final int _groupLineCount = ((MessageLine)this.lines.elementAt(0)).depth;
                this.lines.elementAt(0);
                new StringBuffer();

                while (this.lines.size() > 0)
                {
                    final MessageLine _line;
                    final int _lineWeight = (_line = (MessageLine)this.lines.elementAt(0)).weight;

                    String _lineName;
                    if ((_lineName = _line.name) == null)
                    {
                        _lineName = " ";
                    }

                    if (_groupStartWeight < _lineWeight && (_lineName.compareTo("<") == 0 || _lineName.compareTo(">") == 0))
                    {
                        break;
                    }

                    ++_removedLineCount;
                    this.lines.removeElementAt(0);
                }

                this.lineNumber -= _groupLineCount;
                _removedWeightTotal += _groupLineCount;
            }

            this.cursorLine -= _removedLineCount;
            if (this.cursorLine < 0)
            {
                this.cursorLine = 0;
            }

            this.selectedIndex -= _removedLineCount;
            if (this.selectedIndex < 0)
            {
                this.selectedIndex = 0;
            }

            this.firstVisibleLine -= _removedWeightTotal;
            if (this.firstVisibleLine < 0)
            {
                this.firstVisibleLine = 0;
            }

            this.lines.elementAt(0);
            final int _lineCount = this.lines.size();
            for (int _lineIndex = 0; _lineIndex < _lineCount; ++_lineIndex)
            {
                final MessageLine _line;
                (_line = (MessageLine)this.lines.elementAt(_lineIndex)).weight = _line.weight - _removedWeightTotal;
            }
        }catch (final Exception _exception) {return;}
    }

    public final void addMessage(final String _messageText, final String _prefix, final String _service)
    {
        this.addMessage(_messageText, _prefix, AppController.getInstance().findAccount(_service));
        this.lastUpdate = System.currentTimeMillis();
    }

    public final String getCaption()
    {
        if (this.caption != null)
        {
            return this.caption;
        }

        return "";
    }

    public int margin = 2;
    public Vector lines;
    private int selectedIndex = 0;
    public int lineNumber = 0;
    public long lastUpdate = 0L;
    public boolean marked = false;
    public long lastSeen;
    public String speaker;
    public String displayedSpeaker;
    private int width = 0;
    public int pendingCount = 0;
    public boolean notified = false;
    public String caption = null;
    public boolean jumpToEnd = false;
    public boolean enabled = true;
    private boolean initPending = true;
    public int cursorLine;
    public boolean atLimit;
    public int firstVisibleLine;
    private int lastLineY = 0;
    public int wrapWidth = 0;
    public int textX = 0;
    private Vector pendingLines = null;
    private int lineWidth;
    private int segmentX;
    private boolean wrapped;
    private String lineTag;
    private MessageLine lastSegment;
}
