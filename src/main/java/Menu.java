/*
 * Builds and runs the game's menus: confirm dialogs, scrolling lists, paged typewriter text, a
 * stat-comparison status list, a ranked table and a full-screen info panel that wraps an inner
 * dialog. Static factories wrap the text, then either call layout or set fields directly to fix
 * the size, the visible line count and the text offset, and centre the menu on screen. Each frame,
 * handleInput consumes keys, moves the selection or the text cursor, advances the fade timer and
 * notifies the listener. paint then draws the border, rows, scroll indicators, fade overlay and
 * soft-key hints. loadResources fills the static sprites and dimensions that the factories and
 * drawing read, so it has to run first.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
/**
 * Constants: Menu styles
 */
		private static final int	CONFIRM		= 0;
		/**
		 * Lists wrap around at either end, and only an enabled selected item passes the left and
		 * right keys to the listener.
		 */
		private static final int	LIST			= 1;
		/**
		 * Text menus reveal one character per frame and advance page by page on forward presses.
		 */
		private static final int	TEXT			= 2;
		/**
		 * Info menus draw three equipped values under an inner dialog menu and forward input to
		 * it.
		 */
		private static final int	INFO			= 3;
		/**
		 * Status rows show each item's change against the owner's current stat, not the raw value.
		 */
		private static final int	STATUS		= 4;
		/**
		 * Table rows show a rank number and one centred line per column.
		 */
		private static final int	TABLE			= 5;

/**
 * Constants: Values
 */
	// Font used for all menu texts
		private static final int	GAME_FONT					= 3;

	// Textpadding
		private static int				textPadding				= Math.max( Game.scale( 1 ), 1 );

	// Menu graphics offsets
		private static final byte ARROW_LEFT				= 0;
		/**
		 * Indices into arrowSprites, the sheet loaded from "menu_clamp".
		 */
		private static final byte ARROW_RIGHT				= 1;

	// Menu border graphics offsets
		private static final byte TOP_LEFT					= 0;
		/**
		 * Indices into borderSprites; drawBorder picks tiles by these positions, so the sheet
		 * order must match.
		 */
		private static final byte TOP_RIGHT					= 1;
		private static final byte BOTTOM_LEFT				= 2;
		private static final byte BOTTOM_RIGHT			= 3;
		private static final byte HORIZONTAL_TOP		= 4;
		private static final byte HORIZONTAL_BOTTOM	= 5;
		private static final byte VERTICAL_LEFT			= 6;
		private static final byte VERTICAL_RIGHT		= 7;

// ----------------------------------------------------------------------

// Value group shown by a status-menu
		private int						menuId;

//
		public Menu						subMenu, parentMenu;

//
		public boolean				backAllowed, closable, valid /* for controls */;

//
		public boolean				itemEnabled[];

//
		public int						selectedIndex;
		/**
		 * Rows or text lines shown at once; for scrolling styles the selection is kept between
		 * firstVisible and firstVisible + visibleCount - 1.
		 */
		private int						visibleCount;

		/**
		 * Set by the factories, possibly reduced by layout when every item fits; setPosition and
		 * the paint code read it.
		 */
		public int						height;

//
		public MenuListener		listener;

		/**
		 * Row texts; for TEXT menus these are the wrapped lines of the current page, replaced on
		 * each setPage.
		 */
		public String					items[];
		/**
		 * Pages split from the source text at each "\p" marker.
		 */
		private String				pageTexts[];

// Flags for drawing, positioning and animating menu
		private int						style, textOffsetY, x, y, pageIndex, firstVisible, cursorChar, cursorLine, width, lineHeight, side, alignment;
		/**
		 * wrap makes text scroll on its own a line at a time and finish at the end; centered draws
		 * each text line centred in the menu width.
		 */
		private boolean				wrap, centered;

// Set when a text-menu is done
		public boolean				finished;

// Values for STATUS-menu
		private String				hints[];
		/**
		 * Per-item values; paint subtracts the owner's current stat and maximum from these to get
		 * the shown changes.
		 */
		private int						values[], maxValues[];

// Values for TABLE-menu
		public String					columns[][];
		/**
		 * When set, valid follows whether the selected row's entry in columns[1] is non-empty.
		 */
		private boolean				hasSecondaryColumn;

// Text for menu-description
		private String				titleLines[];

// Icons for title and text-menu
		private Sprite				titleIcon;
		/**
		 * Drawn on the left or right at the bottom of a text menu, faded in over the first 500
		 * fade units.
		 */
		public Sprite					icon;

// Used for infomenu
		private Game					owner;
		/**
		 * Dialog built by createInfoMenu; it receives the info menu's input and draws its rows
		 * inside the info panel.
		 */
		private Menu					innerMenu;

// Animation timer for menu-fadein
		public int						fadeTime;

// Graphics loaded from game-resources
		private static AnimatedSprite		arrowLeft, arrowRight, buttonSprite;
		/**
		 * Sprite sheets filled by loadResources and indexed by the ARROW_ and border constants
		 * above.
		 */
		private static Sprite		arrowSprites[], borderSprites[];

// Dimensions of graphics
		public static int					borderWidth, itemHeight, spacing;
		/**
		 * headerHeight is written by createInfoMenu and read by paint, so it is shared by every
		 * info menu; margin is half a border tile and halfMargin a quarter.
		 */
		private static int				headerHeight, borderHeight, margin, halfMargin;

/**
 * Constructors
 */
	// Only var-assignments, used internally
		private Menu( String items[], int style )
		{
				this.items		= items;
				this.style		= style;
				// itemEnabled starts all false, so list rows neither animate arrows nor pass left
				// and right keys until the caller enables them; with null items the array stays
				// null, which handleInput checks before indexing.
				if ( this.items != null )
						this.itemEnabled	= new boolean[this.items.length];
		}

/**
 * loadResources()
 */

		public static void loadResources() throws IOException
		{
				// Load sprites
				arrowSprites		= Input.loadSpriteSheet( "menu_clamp" );

				// The right arrow is built from the left one, and each gets its own offset.
				arrowLeft				= new AnimatedSprite( "arrow" );
				arrowRight			= new AnimatedSprite( arrowLeft );

				arrowLeft.setOffset( 0, 0 );
				arrowRight.setOffset( 1, 0 );

				// Button drawn below finished text
				Menu.buttonSprite	= new AnimatedSprite( "button" );
				Menu.buttonSprite.setOffset( 0, 0 );

				// All border tiles are taken to share the first tile's size; itemHeight starts
				// equal to the tile height, so default padding is one border tile.
				Menu.borderSprites = Input.loadSpriteSheet( "menu_border" );
				borderWidth				= borderSprites[0].width;
				itemHeight = borderHeight = borderSprites[0].height;

				// Calculate dimensions
				margin						= ( borderWidth / 2 );
				// spacing is at least half a tile and never less than the button height; with
				// 16-pixel tiles and a 10-pixel button this gives max(8, 10) = 10, margin 8 and
				// halfMargin 4.
				spacing						= Math.max( itemHeight / 2, buttonSprite.getHeight() );
				halfMargin				= ( margin / 2 );
		}

/**
 * resetFade( )
 */
		public final void resetFade()
		{
				// Restarts the fade-in; handleInput then counts fadeTime back up to 500.
				this.fadeTime = 0;
		}

/**
 * setPosition( x, y, flags )
 */
		public final void setPosition( int x, int y, int flags )
		{
				// Anchors use the MIDP Graphics bits against the current width and height, so the
				// size must be set first; HCENTER is checked before RIGHT. For example, x = 120
				// with width 100 and HCENTER gives 70.
				if ( ( flags & Graphics.HCENTER ) != 0 )
						this.x = x - this.width / 2;
				else if ( ( flags & Graphics.RIGHT ) != 0 )
						this.x = x - this.width;
				else
						this.x = x;

				// Vertical anchoring works the same way, with VCENTER checked before BOTTOM.
				if ( ( flags & Graphics.VCENTER ) != 0 )
						this.y = y - this.height / 2;
				else if ( ( flags & Graphics.BOTTOM ) != 0 )
						this.y = y - this.height;
				else
						this.y = y;
		}

/**
 * createText( text, txGfx, width, height, side, alignment, wrap, centered )
 */
		public static Menu createText( String text, byte txGfx[], int width, int height, int side, int alignment, boolean wrap, boolean centered )
		{
				// Parse given text into pages, separated by "\p"
				Vector texts = new Vector( 5 );
				// The marker "\\p" is a backslash followed by p, two characters, so the search
				// resumes two past each hit. "A\pB" gives the pages "A" and "B", and a trailing
				// marker leaves an empty last page.
				int start = 0, n;
				for ( n = start; ( n = text.indexOf( "\\p", n ) ) != -1; n += 2 )
				{
						texts.addElement( text.substring( start, n ) );
						start = n + 2;
				}
				// The text after the last marker, or the whole text if there is none, always
				// becomes the final page.
				texts.addElement( text.substring( start ) );

				// Put parsed text in
				String[] pages = new String[texts.size()];
				texts.copyInto( pages );

				Sprite icon = null;
				// If the icon bytes cannot be turned into a Sprite, the exception is dropped and
				// the menu has no icon.
				if ( txGfx != null )
						try
						{
								icon = new Sprite( txGfx );
						}
						catch ( Exception e )
						{}

				// Instantiate text-menu
				Menu menu = new Menu( null, TEXT );
				menu.pageTexts = pages;
				menu.icon = icon;
				menu.side = side;
				menu.alignment = alignment;
				menu.wrap = wrap;
				menu.centered = centered;
				menu.width = width;
				menu.height = height;
				menu.lineHeight = TextRenderer.fontHeights[GAME_FONT];

				// Fill out menu with the first page
				menu.setPage( 0 );

				// Without wrapping, the text waits for a key press
				if ( !menu.wrap )
						menu.valid = true;

				// Rows that fit between top and bottom padding. With height 100, itemHeight 16 and
				// lineHeight 12, the usable 68 pixels hold 5 lines; the 8 left over are split, so
				// textOffsetY = 16 + 4 = 20.
				menu.visibleCount = ( menu.height - getTotalPadding( alignment ) ) / menu.lineHeight;
				menu.textOffsetY = getTopPadding( alignment ) + ( ( menu.height - getTotalPadding( alignment ) ) - menu.visibleCount * menu.lineHeight ) / 2;

				// Return instantiated menu
				return menu;
		}

/**
 * setPage( index )
 */
		private void setPage( int index )
		{
				// Subtract icon-width if there is an icon in the menu
				int offset = 0;
				// The wrap width loses the icon's width, whichever side paint later draws the icon
				// on. A new page also clears firstVisible and the cursor.
				if ( this.icon != null )
						offset = this.icon.width;

				// Set new lines using current page
				this.items = Input.wrapText( this.pageTexts[index], alignX( this.width - offset, this.alignment ), GAME_FONT );

				// Reset offsets
				this.firstVisible = this.cursorLine = this.cursorChar = 0;
		}

/**
 * alignX( x, alignment )
 */
		private static int alignX( int x, int alignment )
		{
				// Alignment bits mark open edges (1 top, 2 bottom, 4 left, 8 right), and an open
				// side uses halfMargin instead of margin. With width 200, margin 8 and halfMargin
				// 4: alignment 0 gives 184, and 12 gives 192.
				if ( ( alignment & 8 ) != 0 )
						return x - getSideMargin( alignment ) - halfMargin;
				else
						return x - getSideMargin( alignment ) - margin;
		}

/**
 * getSideMargin( alignment )
 */

		private static int getSideMargin( int alignment )
		{
				// Left inset: halfMargin when bit 4 (left edge open) is set, otherwise a full
				// margin.
				if ( ( alignment & 4 ) != 0 )
						return halfMargin;
				else
						return margin;
		}

/**
 * getTopPadding( alignment )
 */

		private static int getTopPadding( int alignment )
		{
				// An open top edge (bit 1) gets only spacing; a bordered top gets a full tile
				// height.
				if ( ( alignment & 1 ) != 0 )
						return spacing;
				else
						return itemHeight;
		}

/**
 * getBottomPadding( alignment )
 */

		private static int getBottomPadding( int alignment )
		{
				// Same rule as the top, for the bottom edge (bit 2).
				if ( ( alignment & 2 ) != 0 )
						return spacing;
				else
						return itemHeight;
		}

/**
 * getTotalPadding( alignment )
 */

		private static int getTotalPadding( int alignment )
		{
				// Vertical space that layout and createText remove before counting rows.
				return getTopPadding( alignment ) + getBottomPadding( alignment );
		}

/**
 * createValueMenu( _owner, _menuId, items, hints, values, maxValues, width, height )
 */
		public static Menu createValueMenu( Game _owner, int _menuId, String items[], String _hints[], int _values[], int _maxValues[], int width, int height )
		{
				// Each status row holds a name line and a value line, so its height is two font
				// heights plus spacing and four paddings. Alignment 15 opens all four edges, and
				// false keeps the full height.
				Menu menu = new Menu( items, STATUS );
				// layout reads items.length, so items must not be null.
				menu.layout( null, null, items, TextRenderer.fontHeights[GAME_FONT] * 2 + spacing + textPadding * 4, width, height, 15, false );

				menu.owner = _owner;
				menu.menuId = _menuId;
				menu.hints = _hints;
				menu.values = _values;
				menu.maxValues = _maxValues;

				// When every row fits, the rows start just below the top, dropping the centring
				// offset that layout added.
				if ( items.length <= menu.visibleCount )
						menu.textOffsetY = spacing;

				return menu;
		}

/**
 * createList( title, items, width, height, alignment, shrinkWidth )
 */
		public static Menu createList( String title, String items[], int width, int height, int alignment, boolean shrinkWidth )
		{
				Menu menu = new Menu( items, LIST );
				int fontHeight = TextRenderer.fontHeights[GAME_FONT];
				// Rows are at least as tall as an arrow sprite, and layout is told it may reduce
				// the height when every item fits.
				menu.layout( title, null, items, Math.max( fontHeight, arrowSprites[0].height ), width, height, alignment, true );

				// Return instantiated menu
				return menu;
		}

/**
 * createDialog( title, icon, body, width, height, alignment, shrinkWidth )
 */
		public static Menu createDialog( String title, Sprite icon, String body, int width, int height, int alignment, boolean shrinkWidth )
		{
				String[] texts;
				// An empty body gives zero rows without calling wrapText; otherwise lines are
				// wrapped to the width minus a margin on each side.
				if ( body.length() == 0 )
						texts = new String[0];
				else
						texts = Input.wrapText( body, width - ( margin << 1 ), GAME_FONT );

				// Create menu
				Menu menu = new Menu( texts, CONFIRM );
				// The dialog keeps its full height only if shrinkWidth is false; otherwise layout
				// reduces it to fit the lines.
				menu.layout( title, icon, texts, TextRenderer.fontHeights[GAME_FONT], width, height, alignment, shrinkWidth );
				menu.style = CONFIRM;

				return menu;
		}

/**
 * createInfoMenu( owner )
 */
		public static Menu createInfoMenu( Game _owner )
		{
				// Create menu
				Menu menu = new Menu( null, INFO );

				// Room for three value blocks of two font lines each, plus spacing. With font 12
				// and spacing 10 this is 82.
				headerHeight = TextRenderer.fontHeights[GAME_FONT] * 2 * 3 + spacing;

				// If half the screen exceeds that room, the dialog takes the upper half with text
				// 137 as its title and the owner's label as its body. On a 320-pixel screen with
				// header 82, 160 > 82 picks this branch.
				if ( GameScreen.screenHeight / 2 > headerHeight )
						menu.innerMenu = Menu.createDialog( Input.getText( 137 ), null, _owner.label, GameScreen.screenWidth, GameScreen.screenHeight / 2, 0, false );
				else
				{
						// Otherwise the dialog has no border or title, joins the title into the
						// body, and takes whatever height the value blocks leave.
						menu.alignment = 15;
						menu.innerMenu = Menu.createDialog( null, null, Input.getText( 137 ) + ": " + _owner.label, GameScreen.screenWidth, GameScreen.screenHeight - headerHeight, menu.alignment, false );
				}

				menu.owner = _owner;
				menu.width = GameScreen.screenWidth;
				menu.height = GameScreen.screenHeight;

				// Return instantiated menu
				return menu;
		}

/**
 * layout( title, titleIcon, items, lineHeight, width, height, alignment, shrinkWidth )
 */
		private void layout( String title, Sprite titleIcon, String items[], int _lineHeight, int width, int height, int alignment, boolean shrinkWidth )
		{
				// The title wraps to the inner width for this alignment, and each title line adds
				// a font height. One extra tile height covers the separator gap that drawItems
				// leaves below the title.
				this.alignment = alignment;

				// Parse & set title if supplied
				if ( title != null )
						this.titleLines = Input.wrapText( title, alignX( width, alignment ), GAME_FONT );

				// Calculate item-offset
				int titleHeight = ( this.titleLines != null ) ? itemHeight + TextRenderer.fontHeights[GAME_FONT] * this.titleLines.length : 0;

				// If icon is supplied, add height of icon
				if ( titleIcon != null )
				{
						// The title icon's height is counted even though drawItems draws it only
						// under a title.
						this.titleIcon = titleIcon;
						titleHeight += titleIcon.height;
				}

				// Calculate visible items
				int itemHeight = ( height - titleHeight ) - getTotalPadding( alignment );

				// Set remaining vars
				this.width = width;
				// Below this point itemHeight names the local free space for rows, not the static
				// tile height, which the titleHeight line above read.
				this.height = height;
				this.lineHeight = _lineHeight;
				// The row count is capped by the item count, and _lineHeight must be positive. For
				// example, height 200 minus title 28 and padding 32 leaves 140; at 14 pixels per
				// row that is 10 rows, so 4 items give 4.
				this.visibleCount = Math.min( itemHeight / _lineHeight, items.length );

				// If allowed and all items fit, shrink height
				if ( shrinkWidth && this.visibleCount >= items.length )
				{
						// Calculate height of menu based on number of lines generated
						this.height = titleHeight + this.visibleCount * _lineHeight + getTotalPadding( alignment );
						// Shrunk case: 28 + 4 × 14 + 32 = 116 pixels tall, and the rows start
						// right after the top padding.
						this.textOffsetY = getTopPadding( alignment );
				}
				else
						this.textOffsetY = getTopPadding( alignment ) + ( itemHeight - this.visibleCount * _lineHeight ) / 2;

				// textOffsetY is measured from the menu top, so it includes the title; drawItems
				// places rows from this, not from where it drew the title.
				this.textOffsetY += titleHeight;

				// Center menu on screen
				setPosition( GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
		}

/**
 * createTable( title, columns, hasSecondaryColumn )
 */
		public static Menu createTable( String _title, String _columns[][], boolean _hasSecondaryColumn )
		{
				// Create menu, set things up
				Menu menu = new Menu( _columns[0], TABLE );
				// The first column supplies the row count. Each row reserves three font lines,
				// spacing and six paddings, and the table fills the screen with all edges open.
				menu.layout( _title, null, _columns[0], ( TextRenderer.fontHeights[GAME_FONT] ) * 3 + spacing + textPadding * 6, GameScreen.screenWidth, GameScreen.screenHeight, 15, false );

				menu.columns = _columns;

				// Set flag, and menu validity
				menu.hasSecondaryColumn = _hasSecondaryColumn;
				// This mirrors the check in handleInput for row 0, the initial selection;
				// columns[1] must exist when the flag is set.
				menu.valid = true;
				if ( _hasSecondaryColumn && _columns[1][0].length() == 0 )
						menu.valid = false;

				// Return instantiated menu
				return menu;
		}

/**
 * setItem( item )
 */
		public final void setItem( String item )
		{
				// Only the text changes; width and wrapping are not recomputed.
				this.items[this.selectedIndex] = item;
		}

/**
 * handleInput( timeStep )
 */
		public final void handleInput( int timeStep )
		{
				// Confirm/choice-menu navigation
				if ( this.style != TEXT )
				{
						// If a forward key is held... Open submenu/remove menu
						if ( Input.consumeKey( 16 ) || Input.consumeKey( 64 ) )
						{
								// Forward keys 16 and 64 are checked in order, so only one is
								// consumed per frame. A submenu is shown if present; otherwise a
								// closable menu sets Input.exitDelay.
								if ( this.subMenu != null )
										Input.showMenu( this.subMenu );
								else if ( this.closable )
										Input.exitDelay = 100;

								// The listener always gets code 64, whichever forward key was
								// pressed, and only when a forward action exists; the same test
								// lights the forward soft-key hint in paint.
								if ( this.listener != null )
										if ( this.subMenu != null || this.valid || this.style == LIST )
												this.listener.handleMenuAction( this, this.selectedIndex, 64 );
						}
						// If the back key is held... Return to parent/remove menu
						else if ( Input.consumeKey( 128 ) )
						{
								// The back key goes to the parent menu if any, or starts the exit
								// delay when backAllowed.
								if ( this.parentMenu != null )
										Input.showMenu( this.parentMenu );
								else if ( this.backAllowed )
										Input.exitDelay = 100;

								// The listener gets back code 128 only when a back target exists.
								if ( this.listener != null )
										if ( this.backAllowed || this.parentMenu != null )
												this.listener.handleMenuAction( this, this.selectedIndex, 128 );
						}
						// If the selected list option is enabled... Pass key presses on
						else if ( this.style == LIST && this.itemEnabled != null && this.itemEnabled[this.selectedIndex] )
						{
								// Keys 4 and 8 reach the listener only for an enabled selected
								// list row, and only when no forward or back key was used this
								// frame.
								if ( Input.consumeKeyState( 4, false ) )
								{
										if ( this.listener != null )
												this.listener.handleMenuAction( this, this.selectedIndex, 4 );
								}
								else if ( Input.consumeKeyState( 8, false ) )
										if ( this.listener != null )
												this.listener.handleMenuAction( this, this.selectedIndex, 8 );
						}
				}

				// Animate arrows of an enabled selected item
				if ( this.style == LIST && this.itemEnabled != null && this.itemEnabled.length > 0 && this.itemEnabled[this.selectedIndex] )
				{
						// The animated arrows advance only while paint draws them, that is, on an
						// enabled selected list row.
						arrowLeft.update( timeStep );
						arrowRight.update( timeStep );
				}

				// Handle menu fading
				if ( this.fadeTime < 500 )
				{
						// fadeTime is clamped at 500, which ends the fade in paint.
						this.fadeTime += timeStep;
						if ( this.fadeTime > 500 )
								this.fadeTime = 500;
				}

				//
				switch ( this.style )
				{
// ----------------------------------------------------------------------
						// List menu navigation
						case LIST:

						case STATUS:

						case TABLE:

						case CONFIRM:
								// Move selection up
								if ( Input.consumeKeyState( 1, false ) )
								{
										// For CONFIRM the scroll branch runs on every press, so
										// the text window moves one line; at the top the index is
										// pinned to 0.
										this.selectedIndex--;

										// Lists scroll only when the selection leaves the window
										// at the top.
										if ( this.style == CONFIRM || this.selectedIndex < this.firstVisible )
										{
												if ( this.firstVisible == 0 )
												{
														if ( this.style == CONFIRM )
																this.selectedIndex = 0;
														else
														{
																// Moving up from the first row wraps to the last row
																// and shows the final window. With 10 items and 4
																// visible, this gives firstVisible 6 and selection
																// 9.
																this.firstVisible = this.items.length - this.visibleCount;
																this.selectedIndex = this.items.length - 1;
														}
												}
												else
														this.firstVisible--;
										}

										// Moving to a row whose second column is empty turns valid
										// off, which hides the forward hint and blocks forward
										// reaching the listener.
										if ( this.style == TABLE && this.hasSecondaryColumn )
										{
												if ( this.columns[1][this.selectedIndex].length() == 0 )
														this.valid = false;
												else
														this.valid = true;
										}
								}
								// Move selection down
								else if ( Input.consumeKeyState( 2, false ) )
								{
										// Moving down mirrors moving up; CONFIRM again scrolls on
										// every press.
										this.selectedIndex++;

										// Scrolling is needed only once the selection passes the
										// last visible row.
										if ( this.style == CONFIRM || this.selectedIndex > this.firstVisible + this.visibleCount - 1 )
										{
												if ( this.firstVisible == this.items.length - this.visibleCount )
												{
														if ( this.style == CONFIRM )
																this.selectedIndex = this.items.length - 1;
														else
														{
																// Moving down from the last row (firstVisible 6 of
																// 10 with 4 visible) wraps back to row 0 at the top.
																this.firstVisible = 0;
																this.selectedIndex = 0;
														}
												}
												else
														this.firstVisible++;
										}

										if ( this.style == TABLE && this.hasSecondaryColumn )
										{
												if ( this.columns[1][this.selectedIndex].length() == 0 )
														this.valid = false;
												else
														this.valid = true;
										}
								}
								break;
// ----------------------------------------------------------------------

						//
						case TEXT:
								// The button animates whether or not it is drawn.
								buttonSprite.update( timeStep );

								// Check for key presses
								if ( this.valid )
								{
										// Go to next line(or finish) if a forward key is held
										if ( Input.consumeKey( 64 ) || Input.consumeKey( 16 ) )
										{
												// Forward on wrapping text ends the menu at once.
												if ( this.wrap )
												{
														// Wrapping text finishes at once
														this.finished = true;
														return;
												}

												// If end of current page
												if ( this.cursorChar >= this.items[this.cursorLine].length() && ( this.cursorLine >= this.items.length - 1 || this.cursorLine >= this.firstVisible + this.visibleCount - 1 ) )
												{
														// If no more lines
														if ( this.cursorLine >= this.items.length - 1 )
														{
																// If new page(s) available, set and exit
																if ( this.pageIndex < this.pageTexts.length - 1 )
																{
																		// The next page replaces the lines and resets the
																		// cursor; returning makes the reveal start on the
																		// next frame.
																		this.setPage( ++this.pageIndex );
																		return;
																}
																// Otherwise, finish
																else
																		this.finished = true;
														}
														// Otherwise, scroll to next part of page
														else
														{
																this.firstVisible += this.visibleCount;
																this.cursorLine = this.firstVisible;
																this.cursorChar = 0;
														}
														return;
												}
												// Otherwise, set to finish text on page
												else
												{
														// Forward during the reveal jumps the cursor to the
														// end of the last visible line, so the whole window
														// appears at once.
														this.cursorLine = this.firstVisible + this.visibleCount - 1;

														// The window may reach past the last line, so the
														// cursor is clamped to the final line.
														if ( this.cursorLine >= this.items.length )
																this.cursorLine = this.items.length - 1;

														this.cursorChar = this.items[this.cursorLine].length();
														return;
												}
										}
										// If the back key is held, finish menu
										else if ( Input.consumeKey( 128 ) )
										{
												this.finished = true;
												return;
										}
								}

								// If end of page (or end of current line)
								if ( this.cursorChar >= this.items[this.cursorLine].length() )
								{
										// Go to next line, if any
										if ( this.cursorLine < this.items.length - 1 && this.cursorLine < this.firstVisible + this.visibleCount - 1 )
										{
												// The reveal moves to the next line only while it
												// stays inside the window; otherwise it stops at the
												// window's end.
												this.cursorLine++;
												this.cursorChar = 0;
										}
										// Scroll on, if any
										else
										{
												// If wrapping allowed...
												if ( this.wrap )
												{
														// If no new lines, finish
														if ( this.cursorLine >= this.items.length - 1 )
																this.finished = true;
														else
														{
																// Wrapping text scrolls by one line and keeps
																// revealing. Non-wrapping text waits at the window's
																// end for a forward press.
																this.firstVisible++;
																this.cursorLine++;
																this.cursorChar = 0;
														}
												}
										}
								}
								// Advance current char
								else
										this.cursorChar++;
								break;
// ----------------------------------------------------------------------

						// Inner menu (for info-menu)
						case INFO:
								// The outer key handling above has already run for this INFO menu
								// before the inner menu sees input.
								this.innerMenu.handleInput( timeStep );
								break;
// ----------------------------------------------------------------------
				}
		}
// ----------------------------------------------------------------------

/**
 * UI-drawing code
 */

      private void drawSeparator(Graphics g, int x, int y)
      {
        // A 1-pixel grey line inset by the left margin on both sides. With width 200 and margin 8
        // it starts 8 pixels in and is 184 pixels wide.
        g.setColor(0x5b5b5b);
        int w2 = getSideMargin(alignment) << 1;
        g.fillRect(x + (w2 >> 1), y, width - w2, 1);
      }

      private void drawItemRow(Graphics g, int x, int y, int type, int diff, int shownValue)
      {
        // y moves to the row's vertical centre, so the icons can be centred on it.
        y += TextRenderer.fontHeights[GAME_FONT] >> 1;
        owner.icons[type].drawTransformed(g, x, y, Graphics.LEFT | Graphics.VCENTER);
        x += owner.icons[type].width + textPadding;
        // Up/down marker for the change
        if (diff > 0)
        {
          // Icon 2 marks a rise and icon 3 a fall; no marker is drawn for zero.
          owner.icons[2].drawTransformed(g, x, y, Graphics.LEFT | Graphics.VCENTER);
        }
        else if (diff < 0)
        {
          owner.icons[3].drawTransformed(g, x, y, Graphics.LEFT | Graphics.VCENTER);
        }
        // The marker slot is reserved with icons[0]'s width even when empty, so the numbers stay
        // aligned from row to row.
        x += owner.icons[0].width + textPadding;
        // The number moves back up half a font height so its top lines up with the row's text.
        TextRenderer.drawText(GAME_FONT, g, String.valueOf(shownValue), x, y - (TextRenderer.fontHeights[GAME_FONT] >> 1), Graphics.TOP | Graphics.LEFT);
      }

      private void drawItems(Graphics g, int x, int y, int activeId)
      {
        // Alignment 15 means every edge is open, so no border or fill is drawn here; TABLE and
        // INFO rely on paint for the background.
        if (activeId != 15)
        {
          drawBorder(g, x, y, width, height, activeId, true);
        }

// Horizontal pos. of heading/items
        int textY = y + getTopPadding(alignment), textX = x + width / 2, xMenu = x;

// Draw heading, if any
        if (titleLines != null)
        {
          if (titleLines.length == 1)
          {
            TextRenderer.drawText(GAME_FONT, g, titleLines[0], textX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += TextRenderer.fontHeights[GAME_FONT];
          }
          else
          {
            for (int l = 0; l < titleLines.length; l++)
            {
              TextRenderer.drawText(GAME_FONT, g, titleLines[l], textX, textY, Graphics.TOP | Graphics.HCENTER);
              textY += TextRenderer.fontHeights[GAME_FONT];
            }
          }

// Draw heading icon, if any
          if (titleIcon != null)
          {
            titleIcon.drawTransformed(g, textX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += titleIcon.height;
          }

// Draw separator
          int yLine = textY + (itemHeight / 2);
          drawSeparator(g, xMenu, yLine);
          textY = yLine + (itemHeight / 2);
        }
        else
        {
          textY = y + getTopPadding(alignment);
        }

        // indicatY keeps where the rows begin, for the up scroll indicator.
        int indicatY = textY;
        textY = y;
        // Rows are placed from textOffsetY. topY is the centre of the current row, and nextTextY
        // is the top of its text.
        textY += textOffsetY + lineHeight / 2;
        int topY = textY, nextTextY = textY - TextRenderer.fontHeights[GAME_FONT] / 2;
        textX = xMenu + width / 2;

// Start drawing items as controlled by style
        for (int i = firstVisible, vis = 0; vis < visibleCount; i++, vis++)
        {
// Status-menu: name, price and value changes in a framed row
          if (style == STATUS)
          {
            // The frame top lies one font line and two paddings above the row centre; the name
            // goes above the centre and the price and changes below it.
            textY = topY - textPadding - TextRenderer.fontHeights[GAME_FONT] - textPadding;
            int left = halfMargin + halfMargin;
            TextRenderer.drawText(GAME_FONT, g, items[i], left, textY + textPadding, Graphics.TOP | Graphics.LEFT);
            int valueY = topY + textPadding;
            TextRenderer.drawText(GAME_FONT, g, "$ " + hints[i], xMenu + width - halfMargin - halfMargin, valueY, Graphics.TOP | Graphics.RIGHT);
            // Icon 1 is used, or icon 4 when the group is 2, matching the choice paint makes for
            // the third info value.
            int mtx = 1;
            if (menuId == 2)
              mtx = 4;
            // The number shown is the change itself. Value 12 against a current stat of 9 shows
            // the rise marker and 3.
            int diff = values[i] - owner.getStat(menuId, 0);
            drawItemRow(g, left, valueY, mtx, diff, diff);

            int maxValue;
            // A maximum of -1 means the group has none, so the second change is skipped; otherwise
            // it goes a third of the way across the inner width.
            if ((maxValue = owner.getMaxValue(menuId, 0)) != -1)
            {
              int maxDiff = maxValues[i] - maxValue;
              drawItemRow(g,
                          halfMargin + halfMargin + (width - (halfMargin << 2)) / 3,
                          valueY,
                          0,
                          maxDiff,
                          maxDiff);
            }

            // A grey line splits the row at its centre. The frame keeps that grey unless the row
            // is selected, and it is spacing pixels shorter than a row, leaving gaps between
            // frames.
            int w = width - ((halfMargin) << 1) - 1;
            g.setColor(0x5b5b5b);
            g.fillRect(halfMargin, topY, w, 1);
            if (i == selectedIndex)
            {
              g.setColor(0xffd747);
            }
            g.drawRect(halfMargin, textY, w, lineHeight - spacing);
          }
          else if (style == TABLE)
          {
            // textY is the row top here, since topY is the row centre.
            textY = topY - lineHeight / 2;
            int drawY = textY + textPadding;
            TextRenderer.drawText(GAME_FONT, g, String.valueOf(i + 1), halfMargin + halfMargin, drawY, Graphics.TOP | Graphics.LEFT);

            // Entries are centred across the full width, one per font line plus two paddings; a
            // null entry is skipped but keeps its slot.
            for (int col = 0; col < columns.length; col++)
            {
              if (columns[col][i] != null)
              {
                TextRenderer.drawText(GAME_FONT,
                                      g,
                                      columns[col][i],
                                      (width - TextRenderer.stringWidth(GAME_FONT, columns[col][i])) / 2,
                                      drawY,
                                      Graphics.TOP | Graphics.LEFT);
              }
              drawY += TextRenderer.fontHeights[GAME_FONT] + textPadding + textPadding;
            }

            int w = width - ((halfMargin) << 1) - 1;
            g.setColor(0x5b5b5b);
            // The grey line runs under the first column's line.
            g.fillRect(halfMargin, textY + textPadding + textPadding + TextRenderer.fontHeights[GAME_FONT], w, 1);
            if (i == selectedIndex)
            {
              g.setColor(0xffd747);
            }
            g.drawRect(halfMargin, textY, w, lineHeight - spacing);
          }
// If this is the command entry of a list-menu...
          else
            if (Input.upSellFlash && style == LIST && Input.strings != null && items[i].equals(Input.getText(222)))
          {
// Draw cursor icon and command text
            int txtWidth = TextRenderer.stringWidth(GAME_FONT, items[i]);
            // The arrows sit 2 pixels outside the text; the optional image on the left pushes both
            // arrows out by its width plus 2, so they stay symmetric.
            int cursorX = textX - txtWidth / 2,
              cursorY = nextTextY + TextRenderer.fontHeights[GAME_FONT] / 2,
              lx = cursorX - 2,
              rx = cursorX + txtWidth + 2;

            if (Input.upSellImage != null)
            {
              Input.upSellImage.drawTransformed(g, lx, cursorY, Graphics.VCENTER | Graphics.RIGHT);
              lx -= Input.upSellImage.width + 2;
              rx += Input.upSellImage.width + 2;
            }

            // While selected, the text shows only when frameCount bit 8 is set, so it is on for 8
            // frames and off for 8. The arrows here are the still sprites.
            if (i == selectedIndex)
            {
              // Blinking text
              if ((Input.frameCount & 8) != 0)
                TextRenderer.drawText(GAME_FONT, g, items[i], cursorX, nextTextY, Graphics.TOP | Graphics.LEFT);

              arrowSprites[ARROW_LEFT].drawTransformed(g, lx, cursorY, Graphics.VCENTER | Graphics.RIGHT);
              arrowSprites[ARROW_RIGHT].drawTransformed(g, rx, cursorY, Graphics.VCENTER | Graphics.LEFT);
            }
            else
            {
              TextRenderer.drawText(GAME_FONT, g, items[i], cursorX, nextTextY, Graphics.TOP | Graphics.LEFT);
            }
          }
          else
          {
// If item is active one, draw with 2 arrows surrounding it
            if (style == LIST && i == selectedIndex)
            {
              // An enabled selected row gets the animated arrows at the text's edges, centred on
              // the row.
              if (itemEnabled[i])
              {
// Draw item-text
                TextRenderer.drawText(GAME_FONT, g, items[i], textX, nextTextY, Graphics.TOP | Graphics.HCENTER);
// Calculate arrow-pos
                int txtWidth = TextRenderer.stringWidth(GAME_FONT, items[i]);

// Draw arrows if not blocked by game
                if (GameScreen.runCommand(8) != 1)
                  arrowLeft.draw(g, textX - txtWidth / 2, topY, Graphics.VCENTER | Graphics.RIGHT);

                // A runCommand(8) result of 1 hides the left arrow and 10 hides the right; any
                // other result shows both.
                if (GameScreen.runCommand(8) != 10)
                  arrowRight.draw(g, textX + txtWidth / 2, topY, Graphics.VCENTER | Graphics.LEFT);
              }
              else
              {
                // A disabled selected row is framed by the still arrows instead.
                drawArrowLabel(GAME_FONT, g, items[i], textX, nextTextY);
              }
            }
// Otherwise, draw text normally
            else
            {
              // Unselected rows are centred by hand from their measured width.
              TextRenderer.drawText(GAME_FONT,
                                    g,
                                    items[i],
                                    textX - TextRenderer.stringWidth(GAME_FONT, items[i]) / 2,
                                    nextTextY,
                                    Graphics.TOP | Graphics.LEFT);
            }
          }

//
          topY += lineHeight;
          nextTextY += lineHeight;
        }

// Draw arrows when list is scrolling
        if (style != CONFIRM && items.length > visibleCount || firstVisible > 0)
          Input.softKeyIcons[4].drawTransformed(g, x + width / 2, indicatY, Graphics.HCENTER | Graphics.VCENTER);

        // Because && binds first, lists that overflow always show both indicators. CONFIRM dialogs
        // show the top one only when scrolled down and the bottom one only when lines remain
        // below.
        if (style != CONFIRM && items.length > visibleCount || firstVisible + visibleCount < items.length)
          Input.softKeyIcons[3].drawTransformed(g, x + width / 2, y + height - getBottomPadding(activeId), Graphics.HCENTER | Graphics.VCENTER);
      }

      /**
       * paint( g, cX, cY )
       */
      public final void paint( Graphics g, int cX, int cY )
      {
// Menu pos. (only vertical offset is applied)
        int x = 0 + this.x, y = cY + this.y;

        if ( style == STATUS || style == LIST || style == TABLE || style == CONFIRM )
        {
          // Table is filled with dark color first
          if (style == TABLE)
          {
            // Tables are created with all edges open, so this fill is their only background.
            g.setColor(0x10000);
            g.fillRect(x, y, width, height);
          }

          // Draw list-menu
          drawItems( g, x, y, alignment );
        }
        // Draw info-menu
        else if ( style == INFO )
        {
          // Draw border
          drawBorder( g, x, y, GameScreen.screenWidth, GameScreen.screenHeight, alignment, true );

          // Start below the inner menu
          int h = y + innerMenu.height;

          // Check if we have enough room to draw the headline
          boolean stuff = headerHeight + TextRenderer.fontHeights[GAME_FONT] + itemHeight <= this.height / 2;

          int ly;

          // If the inner menu fills the upper half and there is room, draw separator and headline
          if ( innerMenu.height >= this.height / 2 && stuff )
          {
            // The headline goes under the inner menu only when that menu covers at least half the
            // panel and the header, a font line and a tile all fit.
            drawSeparator( g, x, h );

            // Draw headline
            ly = h + itemHeight / 2;
            TextRenderer.drawText( GAME_FONT, g, Input.strings[11], x + width / 2, ly, Graphics.HCENTER );
            h = ly + ( TextRenderer.fontHeights[GAME_FONT] + itemHeight / 2 );
          }

          // Loop through and print 3 status-values.
          for ( int i = 0; i <= 2; i++ )
          {
            // Draw separator
            drawSeparator( g, x, h );

            // Draw status icon
            this.owner.valueSprites.draw( g, i, margin, h + TextRenderer.fontHeights[GAME_FONT], Graphics.LEFT | Graphics.VCENTER );
            int iconWidth = this.owner.valueSprites.getWidth();
            int valueX = margin + iconWidth + halfMargin;

            // Index of the selected value, -1 if none
            int index;
            // An empty slot (-1) draws only the separator and icon, then moves on by the same
            // two-line step.
            if ( ( index = this.owner.equipped[i][0] ) == -1 )
            {
              ly = h + TextRenderer.fontHeights[GAME_FONT];
            }
            else
            {
              // Draw value name
              TextRenderer.drawText( GAME_FONT, g, Input.getText( this.owner.itemNames[i][index] ), valueX, h, Graphics.TOP | Graphics.LEFT );

              ly = h + TextRenderer.fontHeights[GAME_FONT];
              if ( index != -1 )
              {
                // The third value uses icon 4 and the others icon 1, shown as absolute stats with
                // no change marker.
                int menuId = i == 2 ? 4 : 1;
                drawItemRow( g, valueX, ly, menuId, 0, this.owner.getStat( i, 0 ) );

                int maxValue;
                if ( ( maxValue = this.owner.getMaxValue( i, 0 ) ) != -1 )
                  drawItemRow( g,
                               valueX + ( width - ( margin << 1 ) - iconWidth ) / 3,
                               ly,
                               0,
                               0,
                               maxValue );
              }
            }

            // Each value block is two font lines tall.
            h = ly + TextRenderer.fontHeights[GAME_FONT];
          }

          // Draw inner menu's items
          innerMenu.drawItems( g, x, y, 15 );
        }
        else if ( style == TEXT )
        {
          int yText = y + textOffsetY;
          // The border spans the screen width but only this menu's height, and is filled only when
          // some edge stays closed.
          drawBorder( g, x, y, GameScreen.screenWidth, height, alignment, alignment != 15 );
          int xText = x + getSideMargin( alignment );

          if ( this.icon != null )
          {
            // Icon at the right edge, or in front of the text
            int iconX = x;
            // Side 8, the same value as Graphics.RIGHT, puts the icon at the right edge; any other
            // side puts it first and moves the text right by its width.
            if ( this.side == 8 )
              iconX += width - this.icon.width;
            else
              xText += this.icon.width;

            // During the first 500 fade units the icon is drawn through Game.drawProgress with
            // fadeTime as its progress.
            if ( this.fadeTime < 500 )
            {
              Game.drawProgress( g,
                                 0,
                                 this.fadeTime,
                                 500,
                                 2,
                                 icon,
                                 iconX,
                                 y + height - this.icon.height,
                                 this.icon.width,
                                 this.icon.height );
            }
            else
              this.icon.drawTransformed( g, iconX, y + height, Graphics.LEFT | Graphics.BOTTOM );
          }

          // Draw lines of text up to the cursor
          int index;
          for ( int i = 0; i < this.visibleCount && ( index = firstVisible + i ) <= cursorLine; i++ )
          {
            int lineX = xText;
            if ( this.centered )
              lineX = x + ( width - TextRenderer.stringWidth( GAME_FONT, items[index] ) ) / 2;

            // Centred lines ignore the side margin and the icon and centre on the whole width.
            if ( index != this.cursorLine )
              TextRenderer.drawText( GAME_FONT, g, this.items[index], lineX, yText, 0 );
            else
              TextRenderer.drawText( GAME_FONT, g, this.items[index].substring( 0, this.cursorChar ), lineX, yText, 0 );

            yText += this.lineHeight;
          }

          // The button and soft-key arrow appear only when a forward press is accepted; swapped
          // soft keys move the button right and the arrow left.
          if ( this.valid )
          {
            // Draw button and arrow, sides swapped if requested
            int buttonY = y + height - 1;
            int buttonX = 0;
            int arrowX = width - Input.softKeyIcons[2].width;
            if ( Input.softKeysSwapped )
            {
              buttonX = width - buttonSprite.getWidth();
              arrowX = 0;
            }
            buttonSprite.draw( g, x + buttonX, buttonY, Graphics.LEFT );
            Input.softKeyIcons[2].drawTransformed( g, x + arrowX, buttonY, Graphics.LEFT | Graphics.BOTTOM );
          }
        }

        if ( this.style != TEXT )
        {
          // Fade menu in while it has never been fully visible
          if ( this.fadeTime < 500 )
          {
            // Calculate fade-opacity value (top byte = opacity)
            int opacity = Game.interpolate( 0xff, 0, this.fadeTime, 500 ) << 24 | 0x10000;

            // The overlay covers only the area inside margins and padding, so the border is never
            // dimmed.
            int x2 = x + getSideMargin( alignment ), y2 = y + getTopPadding( alignment );
            int menuWidth = alignX( this.width, this.alignment );
            GameScreen.fillColorRect( g, opacity, x2, y2, menuWidth, this.height - getTotalPadding( this.alignment ) );
          }

          // Softkey hints for the active menu
          if ( Input.activeMenu == this )
          {
            // Bit 1 shows back and bit 2 shows forward, under the same tests handleInput uses
            // before notifying the listener.
            int lsKey = 0;

            if ( this.parentMenu != null || this.backAllowed )
              lsKey = 1;

            if ( this.subMenu != null || this.closable || valid || style == LIST )
              lsKey |= 2;

            Input.drawSoftKeys( g, lsKey );
          }
        }
      }

/**
 * drawArrowLabel( font, g, label, x, y )
 */

		public static void drawArrowLabel( int font, Graphics g, String label, int x, int y )
		{
				// The label is centred on x, and the still arrows sit 2 pixels out on each side.
				int width = TextRenderer.stringWidth( GAME_FONT, label ),
						height = TextRenderer.fontHeights[GAME_FONT],
						textX = x - width / 2;

				//
				TextRenderer.drawText( GAME_FONT, g, label, textX, y, 0 );

				// The arrows are centred on the font height, not on their own row.
				int arrowY = y + ( height - arrowSprites[ARROW_LEFT].height ) / 2;
				arrowSprites[ARROW_LEFT].drawTransformed( g, textX - 2, arrowY, Graphics.TOP | Graphics.RIGHT );
				arrowSprites[ARROW_RIGHT].drawTransformed( g, textX + width + 2, arrowY, Graphics.TOP | Graphics.LEFT );
		}

/**
 * drawBorder( g, x, y, width, height, alignment, opaque )
 */
		/** Draw menu border; edges whose alignment bit is set are left out */
		public static void drawBorder( Graphics g, int x, int y, int width, int height, int alignment, boolean opaque )
		{
				// If requested
				if ( opaque )
				{
						// Fill area with dark color
						g.setColor( 0x10000 );
						g.fillRect( x, y, width, height );
				}

				// Determine if we should draw left/right/top/bottom borders
				boolean leftBorder	=	( alignment & 4 ) == 0;
				// A set bit removes that edge: 4 left, 8 right, 1 top, 2 bottom.
				boolean rightBorder	=	( alignment & 8 ) == 0;
				boolean upperBorder	=	( alignment & 1 ) == 0;
				boolean bottomBorder=	( alignment & 2 ) == 0;

				int rx, by; // (rightx, bottomy)
				// Middle tiles per row: whole tiles minus two corners, plus one for a partial tile
				// and one for each open side. Width 100 with 16-pixel tiles gives 6 - 2 + 1 = 5,
				// and the last tile runs under the right corner.
				int center = width / borderWidth - 2;

				if ( width % borderWidth != 0 )
						center++;

				if ( leftBorder == false )
						center++;

				if ( rightBorder == false )
						center++;

				// Side tiles are counted the same way from the height.
				int rowPos = height / borderHeight - 2;

				if ( height % borderHeight != 0 )
						rowPos++;

				if ( upperBorder == false )
						rowPos++;

				if ( bottomBorder == false )
						rowPos++;

				// Draw top/botton border
				rx = x;

				// With a left border the top and bottom rows start after the corner tile.
				if ( leftBorder )
						rx += Menu.borderWidth;

				by = y + height - Menu.borderHeight;

				for ( int i = 0; i < center; i++ )
				{
						if ( upperBorder )
								Menu.borderSprites[Menu.HORIZONTAL_TOP].draw( g, rx, y );

						if ( bottomBorder )
								Menu.borderSprites[Menu.HORIZONTAL_BOTTOM].draw( g, rx, by );

						rx += Menu.borderWidth;
				}

				// Draw border sides
				by = y;

				// Side tiles start below the top corner if one is drawn.
				if ( upperBorder )
						by += Menu.borderHeight;

				// rx becomes the right border column for the sides and corners.
				rx = x + width - Menu.borderWidth;

				for ( int i = 0; i < rowPos; i++ )
				{
						if ( leftBorder )
								Menu.borderSprites[Menu.VERTICAL_LEFT].draw( g, x, by );

						if ( rightBorder )
								Menu.borderSprites[Menu.VERTICAL_RIGHT].draw( g, rx, by );

						by += Menu.borderHeight;
				}

				by = y + height - Menu.borderHeight;

				// Draw corners
				if ( leftBorder && upperBorder )
						Menu.borderSprites[Menu.TOP_LEFT].draw( g, x, y );

				// Corners are drawn last, so they cover any middle or side tile that runs under
				// them.
				if ( rightBorder && upperBorder )
						Menu.borderSprites[Menu.TOP_RIGHT].draw( g, rx, y );

				if ( leftBorder && bottomBorder )
						Menu.borderSprites[Menu.BOTTOM_LEFT].draw( g, x, by );

				if ( rightBorder && bottomBorder )
						Menu.borderSprites[Menu.BOTTOM_RIGHT].draw( g, rx, by );

		}

	}
