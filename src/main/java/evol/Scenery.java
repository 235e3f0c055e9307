/*
 * Builds and draws a scrolling backdrop, one theme at a time, for the game's menu and screen. Each
 * nextStage call (through generateStep) runs one setup step chosen by the shared static stage
 * counter: sky and ground colours, sprite parameters, sun flare, tile images, tile strip, road
 * sprites, layer tables and one obstacle sprite per layer. The order matters, because later steps
 * read arrays and colours set by earlier ones. Once set up, paint draws the sky, tile strip,
 * ground band and sun for the current cameraX, and paintFlares adds lens flares along a line
 * through the screen centre.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

final public class Scenery {

	static {
		CalraRel.classLoaded("evol.i");
	}

	/**
	 * One row per theme, with sky, ground and sun colour in that order, read by buildGradient.
	 */
	private final int colors[][] = {
		{0xD0EEFA,0x91A269,0xFFFFFF},
		{0x59D9FF,0x9CBA82,0xF6FFEE},
		{0xDDE8EB,0XFFFFFF,0XFFFFFF},
		{0xA2E9FF,0xffda80,0xffda80},
		{0xF3FAF9,0xFEA05C,0xFEA05C},
		{0xd7d9dc,0xb6b9b0,0xf2f2f2},
		{0x1071D4,0xF4C285,0xFFFFFF},
		{0x001A4A,0x000000,0x000000},
		{0x95e5ff,0xa70c00,0x250300}
	};

	
	/**
	 * Per-theme density used by randomLayer: it adds that many entries to the base 20 and lowers
	 * the chance of a flat entry by twice its value.
	 */
	private final int[] densities = {
			5, 
			5+5, 
			5+10, 
			5, 
			5+5, 
			5+10, 
			4, 
			5, 
			5+5
	};
	
	public static byte layerOrder[] = {8,2,1,7,3,5,0,4,6};

	/**
	 * Indexed by theme in nextStage to set baseWidth, the total width that normalizeWeights scales
	 * every layer's cumulative positions to.
	 */
	public static int baseSpeeds[] = {246, 220, 175, 235, 190, 175, 200, 177, 170};
	public static int layerSpeeds[] = {5, 6, 7, 5, 6, 8, 8, 6, 6};
	
	// ----------------------------------------------------------- Elementos del paisaje

	/** [theme][] : Camadas de elementos a colocar sobre el paisaje. */
	public static byte layerImageIndices[][] = {
		{3,22,4},
		{5,6,12,},
		{3,10,11},
		{3,0,9},
		{15,16,7},
		{19,17,8},
		{14,18,14},
		{3,21,20},
		{3,0,7}};

	/** [sprite][0..] : Tipo de objetos que forman el paisaje */
	public static int spriteSpecs[][] = {
			{0,0,7,0,20,30,0,1,3,1,25,0},
			{1,0,6,0,10,10,0,-1,0,-1,0,0},
			{0,0,0,5,10,20,0,-1,0,-1,0,0},
			{1,0,2,0,15,80,0,0,2,1,0,0},
			{0,0,2,180,14,0,0,2,0,0,0,1},
			{0,0,4,1,16,20,0,1,2,1,0,0},
			{0,0,4,9,20,50,0,1,3,1,35,0},
			{0,0,2,180,14,0,0,2,0,0,0,1},
			{0,0,2,180,8,0,0,2,0,0,0,1},
			{0,0,1,180,12,0,0,2,0,0,0,1},
			{0,0,5,3,20,50,0,1,2,1,5,0},
			{1,0,1,3,20,40,0,2,1,0,5,0},
			{1,0,2,0,20,20,0,0,1,1,0,0},
			{1,0,2,0,20,80,0,0,2,1,0,0},
			{1,0,3,0,20,40,0,2,0,1,0,0},
			{0,0,3,0,20,20,0,0,2,1,4,0},
			{0,0,6,0,20,40,0,1,1,1,0,0},
			{0,0,6,10,18,90,0,1,3,1,38,0},
			{0,1,6,0,20,40,0,1,0,1,0,0},
			{0,0,2,2,14,50,0,0,2,1,0,0},
			{0,0,2,2,15,40,0,0,3,1,0,0},
			{1,0,13,4,20,40,1,1,3,1,30,0},
			{1,0,13,4,18,40,1,1,3,1,30,0}
	};
	
	
	// ----------------------------------------------------------- Paisaje
	static public int stage = 0;
	/**
	 * Set by the constructor and stage 0, and cleared by nextStage once stage has reached
	 * 10+layerCount.
	 */
	static public boolean ready = false;

	/**
	 * scrollOffset is the strip position in pixels and stays within [0, 2*totalWidth-176]; baseY
	 * is an extra vertical shift that paint only changes for theme 6.
	 */
	public int scrollOffset = 0, baseY = 0;
	public int cameraX = 0, lastCameraX = 0, resetOffset = 0;
	public int horizon = 0, totalWidth = 0;
	private int tileCount = 0, tileGroupSize = 0, imageCount = 0;
	public boolean flareEnabled = false, flareVisible = false;
	public int flareX = 0, flareY = 0;
	public int flareOffsetX = 0, flareOffsetY = 0;
	/**
	 * Filled by fillSpriteParams from layerConfig columns 2, 3, 0, 1 and sunColor, then passed to
	 * the road and most obstacle SpriteSheets.
	 */
	public int spriteParams[] = new int[5];

	public Image tiles[] = null;

	// [theme][0] = número de imágenes, [theme][1..] = índice de imagen de cada tile
	private final byte layerTileIndices[][] = {
		{1,0,0,0,0,0,0,0,0},
		{3,0,1,2,1,2,1},
		{1,0,0,0,0,0,0},
		{2,1,0,0,0,1,1,0,0},
		{1,0,0,0,0,0,0,0},
		{2,0,1,1,1,1,1,1,1},
		{2,0,1,1,1,1,1,1,1},
		{2,0,1,1,1,1,1,1,1},
		{2,0,1,1,1,1,1,1,1}
	};

	/**
	 * Parallel arrays over the doubled tile strip: pixel width and image index of each slot.
	 */
	private int tileWidths[], tileIndices[];
	/**
	 * Each row is {cumulative end column, height or slope}, built by loadLayer or randomLayer.
	 */
	public int lowerLayer[][], upperLayer[][], midLayer[][];

	public int gradientSteps = 20;
	public int gradientColors[] = new int[gradientSteps];

	private SpriteSheet flareSprite = null;
	private Image flareImage = null;

	// [theme][parámetro]
	private final int layerConfig[][] = {
			{0, 40, 80, 100, 150, 70, 2, 0, 0, 0x00},
			{0, 50, 40, 100, 122, 28, 0, 0, 0, 0x00},
			{0, 80, 25, 100, -1, -1, 4, 0, 0, 0x00},
			{0, 95, 70, 100,  35, 45, 0, 0,-20, 0x00},
			{0, 70, 55, 100,  27, 30, 1, 0,  0, 0x00},
			{0, 70, 35, 100,  -1, -1, 6, 0,  0, 0x00},
			{0, 30, 0, 100,  33, 29,  3, 0, 40, 0x50},
			{0, 80, 60,  80,  -1, -1, 5, 0,  0, 0x00},
			{0, 90, 70, 100,  46, 52,  7, 0,  0, 0x00}};
	
	
	private PMIDlet midlet;

	/**
	 * Stores the midlet whose menu receives the road and obstacle sprites, and restarts generation
	 * at stage 0.
	 */
	public Scenery(PMIDlet dlet) {
		try {
			midlet = dlet;
			stage = 0;
			ready = true;
		} catch (RuntimeException e) {}
	}

	/**
	 * Each layer is built in its own try, so a failure in one still lets the other two be built.
	 */
	private final void buildLayers() {
		
		try {lowerLayer = loadLayer(GameScreen.reserveA, 0);} 
		catch (RuntimeException e) {e.printStackTrace();}
		
			
	
		try {upperLayer = randomLayer();} 
		catch (RuntimeException e) {e.printStackTrace();}
		
		try {
			midLayer = loadLayer(GameScreen.reserveA, 2);
		} catch (RuntimeException e) {e.printStackTrace();}
		
 
	}

	/**
	 * Each entry has weight 5 and a height of 0 or 12 with alternating sign. With density 10, a
	 * random value in 0..99 below 60 gives 0, so about 40% of entries become ±12, alternating +12,
	 * -12, +12.
	 */
	private final int[][] randomLayer() {
		int[][] c = new int[2][20+densities[theme]];
		int f = 1;
		for (int i = 0; i < c[0].length; i++) {
			int e = (PMIDlet.random.nextInt()>>>1)%100<80-(densities[theme]<<1)?0:12*f;
			if (e!=0) f = -f;
			c[0][i] = 5;
			c[1][i] = e;
		}
		
		// With equal weights and n entries, entry i becomes baseWidth*(i+1)/n; for n=30 and
		// baseWidth 175, entry 0 is 5.
		c[0] = normalizeWeights(c[0], baseWidth, 0);

		
		int c2[][] = new int[c[0].length][2];
		for (int i = 0; i < c[0].length; i++) {
			c2[i][0] = c[0][i]; 
			c2[i][1] = c[1][i]; // altura
		}
		
		return c2;
	}
	
	
	/** 
	 * Devuelve:
	 * [][0] = # columnas 
	 * [][1] = altura respecto al horizonte
	 */
	private int[][] loadLayer(int subdivision, int aux) {
		// Each byte of the first page packs a weight in its high nibble and a slope code in its
		// low nibble.
		DataBlock lines = new DataBlock("n"+subdivision+aux, true);
		int[][] levelpart = null;
		int k, m, heights, columns, i, auxWidths[], auxSlopes[];
		k = lines.pages[0].length;
		i = 0;
		
		// For aux 2, two fixed entries, (6,10) and (7,0), come before the file data, so every file
		// entry shifts by two slots.
		if (aux==2) i = 2;
		auxWidths = new int[k + i];
		auxSlopes = new int[k + i];
		if (aux==2) {
			auxWidths[0] = 6;
			auxSlopes[0] = 10;
			auxWidths[1] = 7;
			auxSlopes[1] = 0;
		}
		for (i = 0; i < k; i++) {
			m = lines.pages[0][i];
			// Turns the signed byte into 0..255 before the nibbles are split.
			if (m<0) m = 256 + m;
			heights = (m&0xF0)>>4;
			
			columns = (m&0x0F);
			if (aux == 0) {
				// For aux 0 the code is centred on 8 and scaled by 50/20, then clamped to ±10. For
				// example, 15 gives 7*50/20 = 17, clamped to 10, and 0 gives -20, clamped to -10.
				columns = columns - 8;
				columns = (columns * 50) / 20;
			} else if (aux == 1) {
				// For aux 1 the centred code is doubled and negated, so 11 gives -6. For aux 2 the
				// raw nibble is kept.
				columns = columns - 8;
				columns = -(columns << 1);
			}
			
			if (aux == 0) {
				if (columns<-10) columns = -10;
				else if (columns>10)columns = 10;
			}
			auxWidths[i+(aux==2?2:0)] = heights; // tipo o l
			auxSlopes[i+(aux==2?2:0)] = columns; // movimiento/altura l
		}
		
		auxWidths = normalizeWeights(auxWidths,baseWidth, aux);
					
		levelpart = new int[k + (aux==2?2:0)][2];
		
		for (i = 0; i < k + (aux==2?2:0); i++) {
			levelpart[i][0] = auxWidths[i]; // tipo
			levelpart[i][1] = auxSlopes[i]; // altura
		}
		return levelpart;
	}

	public static int baseWidth = 0, phase = 0;
	
	/**
	 * Works in place: the returned array is the argument itself. It turns weights into running
	 * sums scaled so the last entry equals baseWidth, then forces each entry at least one above
	 * the one before. For example, weights {2,3,5} with baseWidth 100 give 20, 50, 100. The summed
	 * weights must be nonzero, or the division throws ArithmeticException.
	 */
	private static int[] normalizeWeights(int columnos[], int baseWidth, int aux) {
		int[] normalizedWidths = columnos;
		
		int total = 0;
		for (int i = 0; i < columnos.length; i++) {
			// For aux 2 the first two fixed entries are left out of the total, and slots 0 and 1
			// are then set to 3 and 4.
			if ((aux == 2 && i >= 2) ||     aux != 2)
				total += columnos[i];
			
			normalizedWidths[i] = total;
		}
		
		int i = 0;
		if (aux == 2) {
			i = 2; 
			columnos[0] = 3;
			columnos[1] = 4;
		}
		for (; i < normalizedWidths.length; i++) {
			
			normalizedWidths[i] = (baseWidth * normalizedWidths[i]) / total;
			
			// A scaled value of 0 becomes 1, so no column ends at position 0.
			if(normalizedWidths[i] == 0) normalizedWidths[i] = 1;
			
			columnos[i] = normalizedWidths[i];
			
			if (i > 0) {
				if(columnos[i]<columnos[i-1]+1)
					columnos[i] = columnos[i-1]+1;
			} else if (i>1 && columnos[i]==3) {
				columnos[i] = 4;
			}
		}
		
		return columnos;
	}
	
	/**
	 * nextStage increments the static stage itself. If it throws first, stage stays the same and
	 * the same step is retried on the next call.
	 */
	public final int generateStep() {
		try {stage = nextStage();}
		catch (RuntimeException rE) {rE.printStackTrace();}
		return stage;
	}

	static public int theme = 0;
	private final  int nextStage() {
		
		// Obtener el tipo de recorrido a generar
		theme = GameScreen.difficulty;
	
		// These globals are refreshed on every step, not only the first, so the theme follows
		// GameScreen.difficulty throughout setup.
		phase = 0;
		
		// Obtener velocidad inicial.
		baseWidth = baseSpeeds[theme];
		
		// Obtener mínimo y máximo intervalo entre elementos
		GameScreen2.maxRandom = 50 - (GameScreen.reserveA << 1);
		// With reserveA 2 this gives maxRandom 46 and minRandom 134.
		GameScreen2.minRandom = 150 - (GameScreen.reserveA << 3);
		
		layerCount = (byte) layerImageIndices[theme].length;
		// Según el estado de generación, ir produciendo el paisaje; cada llamada
		// ejecuta un solo estado.
		switch (stage) {
		case 0: ready = true; break; 
		case 1: buildGradient(); break; //gradiente
		case 2: fillSpriteParams(); break; //sol
		case 3: prepareFlare(); break; // flare
		case 4: loadTiles(); break; // base layers
		case 5: setupTiles(); break; // landscape
		// variant was set by stage 3 from layerConfig column 6; stage 6 does nothing.
		case 7: midlet.menu.roadSprite = new SpriteSheet("c"+variant+"a", 1, 2, 1, 62, false, spriteParams);break;
		case 8: midlet.menu.roadAltSprite = new SpriteSheet("c"+variant+"b", 1, 2, 1, 62, false, spriteParams);break;
		case 9: buildLayers(); break;
		}
		
		// Stages 10 to 10+layerCount-1 each build the obstacle sprite for layer stage-10.
		if (stage > 9 && stage < 10+layerCount)
			createObstacleSprite(stage - 10);
		

		if (stage < 10+layerCount) {
			stage++;
		} else
			ready = false;
		
		return stage;
	}

	/** 
	 * Generar el sprite del objeto del paisaje para la capa indicada. */
	private final void createObstacleSprite(int layerIndex) {
		// A type of -1 leaves the slot null. Otherwise spriteSpecs gives animation flag,
		// background flag, columns, reverse and speed, and a nonzero column 6 means the sprite
		// gets no colour parameters.
		byte spriteType = layerImageIndices[theme][layerIndex];
		
		if (spriteType != -1) {
			String imgName = "o"+spriteType+"_"; 
			boolean isAnimated = spriteSpecs[spriteType][0]!=0, isBackground = spriteSpecs[spriteType][1]!=0;
			int reverse = spriteSpecs[spriteType][3], columns = spriteSpecs[spriteType][2], animSpeed = spriteSpecs[spriteType][4];
			int[] array = spriteSpecs[spriteType][6]!=0?null:spriteParams;
			midlet.menu.obstacleSprites[layerIndex] = new SpriteSheet(imgName, 1, columns, reverse, animSpeed, isAnimated, array);
			midlet.menu.obstacleSprites[layerIndex].drawBackground = isBackground;
		} else
			midlet.menu.obstacleSprites[layerIndex] = null;
	}

	/**
	 * Needs loadTiles (stage 4) to have run first, since it reads tileGroupSize and the tiles
	 * images.
	 */
	private final void setupTiles() {
		
		tileCount = tileGroupSize<<1;
		tileWidths = new int[tileCount];
		tileIndices = new int[tileCount];

		for (int i = 0; i < tileGroupSize; i++) {
			tileIndices[i] = layerTileIndices[theme][i+1];
			
			// The strip holds the tile group twice in a row, so paint can wrap around seamlessly.
			tileIndices[i+tileGroupSize] = tileIndices[i]; 
		}

		totalWidth = 0;
		for (int i = 0; i < tileCount; i++) {
			int e = tiles[tileIndices[i]].getWidth();
			totalWidth += e;
			tileWidths[i] = e;
		}
		// Halving gives the width of one copy of the group, which paint uses as the wrap period.
		totalWidth >>= 1;

		resetOffset = layerConfig[theme][8];
		scrollOffset = resetOffset;
		baseY = 0;

		horizon = layerConfig[theme][9];
	}
	
	/**
	 * Per-theme digit used in the file names of the tile and sun images.
	 */
	private final byte imageVariant[] = { 
			//0   1   2   3    4   5   6   7   8 
			8, 3, 2, 0,  4, 5, 9, 7, 1};
	
	private final void loadTiles() {
		imageCount = layerTileIndices[theme][0];
		tileGroupSize = layerTileIndices[theme].length-1;

		tiles = new Image[imageCount];
		for (int i = 0; i < imageCount; i++)
			try {
				byte k = imageVariant[theme];
				// The name joins the variant digit and tile index, so variant 8 and tile 0 give
				// f80.png. A failed load leaves that slot null.
				tiles[i] = CalraRel.createImage("/evol/png/f"+k+i+".png","evol.i");
			} catch (IOException e1) {}

		int rgb[] = new int[1];
		
		// Overrides the sky colour set in stage 1 with the top-left pixel of the first tile, so
		// the sky fill matches the image.
		tiles[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		skyColor = rgb[0];
	}

	byte layerCount;
	byte variant;
	private final void prepareFlare() {
		loadFlare();
		// Picks the digit used in the road sprite names "c<variant>a" and "c<variant>b".
		variant = (byte) layerConfig[theme][6];
	}
	
	private final void fillSpriteParams() {
		spriteParams[0] = layerConfig[theme][2];
		spriteParams[1] = layerConfig[theme][3];
		spriteParams[2] = layerConfig[theme][0];
		spriteParams[3] = layerConfig[theme][1];
		spriteParams[4] = sunColor;
	}

	static public int skyColor = 0x9BE6FF, groundColor = 0x74000C, sunColor = skyColor;

	/** Sky and ground gradient. */
	private final void buildGradient() {
		skyColor = colors[theme][0];
		groundColor = colors[theme][1];
		sunColor = colors[theme][2];
		
		// h is 384, so r0 = (384*i)>>8 runs from 0 at i=0 to 28 at i=19. Each step blends r0
		// percent white with the remaining percent of groundColor; i=10 gives 15% white.
		int h = 7680/gradientSteps;
		
		int r0 = 0, r1 = 0, g1 = 0, b1 = 0;
		
		r1 = ((groundColor&0xff0000)>>16);
		g1 = ((groundColor&0x00ff00)>>8);
		b1 = ((groundColor&0x0000ff)>>0);
		
		if (r1<0) r1 = 256 + r1;
		if (g1<0) g1 = 256 + g1;
		if (b1<0) b1 = 256 + b1;
		
		gradientColors = new int[gradientSteps];
		for (int i = 0; i < gradientSteps; i++) {
			r0 = h*i;
			r0 = r0>>8;
			int r2 = 255, 
				g2 = 255, 
				b2 = 255;
			r2 = ((r2*r0)/100) + ((r1*(100-r0))/100);
			g2 = ((g2*r0)/100) + ((g1*(100-r0))/100);
			b2 = ((b2*r0)/100) + ((b1*(100-r0))/100);
			
			gradientColors[i] = 0xff000000 | (r2<<16) | (g2<<8) | (b2) ;
		}
	}

	private final void loadFlare() {
		// Column 4 of layerConfig is -1 for themes without a sun. Otherwise columns 4 and 5 give
		// the sun's offset from the first tile's top-left corner.
		if (layerConfig[theme][4]!=-1) {
			flareEnabled = true;
			flareOffsetX = layerConfig[theme][4];
			flareOffsetY = layerConfig[theme][5];
			imageCount = 1;
			int thicknesses[] = {32,24,16,12,8};
			
			try {
				// Once flareSprite exists, the method returns before loading either the sprite or
				// the sun image again.
				if (flareSprite!=null) return;
				flareSprite = new SpriteSheet("flares", 
							  5, 5, 
							  10,10, 
							  thicknesses, 
							  thicknesses, 
							  false);
			
				try {flareImage = CalraRel.createImage("/evol/png/l"+
												imageVariant[theme]+".png", "evol.i");
				} catch (IOException e) {flareImage = null;return;}
			}
			
			catch (RuntimeException e) {e.printStackTrace();}
			
		} else flareEnabled = false;
	}

	public final void paint(Graphics g) {
		try {
			// The local baseY is horizon+80; the ground line is this.baseY plus it.
			int baseY = horizon+80;
			
			// COORDENADAS QUE USAN LOS LAYERS.
			
			int ty = g.getTranslateY(), tx = g.getTranslateX();
			// Removes any translation so everything is drawn in absolute 176x208 screen
			// coordinates; the original translation is put back at the end.
			g.translate(-tx, -ty);
			
			// The strip moves a third of the camera's movement, and the division truncates, so a
			// camera step of 9 moves it 3 and a step of 2 moves it 0.
			int e = (cameraX-lastCameraX);
			e /= 3;
			scrollOffset += e;
			lastCameraX = cameraX;
			
			if (scrollOffset<0) scrollOffset += totalWidth;
			
			// Keeps a full screen inside the doubled strip: with totalWidth 300, an offset of 430
			// becomes 130.
			if (scrollOffset+176>totalWidth+totalWidth) scrollOffset -= totalWidth;
			
			int left = scrollOffset-10, right=scrollOffset+176+10, xi = 0, xo = 0;
			
			if (theme==6) {
				// Theme 6 clamps the ground line to at least y 178 and the tile top to at most y
				// 104. With horizon 80 and this.baseY 0, the line would sit at 160, so this.baseY
				// becomes 18.
				if (this.baseY+baseY<178) this.baseY = 178 - baseY;
				else if (this.baseY+baseY-tiles[0].getHeight()>104) this.baseY = 104 - baseY + tiles[0].getHeight();
			}
			flareVisible = false;
			
			boolean drawFlare = false;
				
			// PINTAR FONDO/CIELO.
			g.setColor( skyColor);
			g.fillRect(0, 0, 176, 208);
			
			
			for (int i = 0; i < tileCount; i++) {
				int tw = tileWidths[i];
				// A tile is drawn only if it overlaps the screen widened by 10 pixels on each
				// side.
				if (xo<right && xo+tw>left) {
					xi = scrollOffset-xo;
					int ti = tileIndices[i];
		
					// Flare normal o rev.
					if (flareEnabled && (i==0 || i==tileCount>>1)) { 
						drawFlare = true;
						flareX = -xi;
						flareY = this.baseY - tiles[ti].getHeight() + baseY;
					}
					// Anchor 36 is BOTTOM|LEFT, so each tile's bottom edge sits on the ground
					// line.
					g.drawImage(tiles[ti], -xi, this.baseY+baseY, 36);
						
				}
				xo += tw;

			}		
			
			// Theme 6 draws no ground band under the tiles.
			if (theme!= 6) {
				g.setColor( groundColor);
				g.fillRect(0, this.baseY+baseY, 176, 80);
			}
			
			// PINTAR SOL.
			if (drawFlare) {
				int fx = flareX+flareOffsetX;
				int fy = flareY+flareOffsetY;

				if (fx>-1 && fx<176) 
					if (fy>-1 && fy<208) {
						flareVisible = true;
						// Anchor 3 is HCENTER|VCENTER, centring the sun image on its point.
						g.drawImage(flareImage, fx, fy, 3);
					}
			}
			
			g.translate(tx, ty);
					
				
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Render Sun highlights.
	 *
	 * @param g Graphics.
	 */
	public final void paintFlares(Graphics g) {
		
		// Uses the sun position worked out by the latest paint call, so it must run after paint.
		if (flareVisible) {
			int fx = flareX+flareOffsetX;
			int fy = flareY+flareOffsetY;
			
			int wx = 88, wy = 104;
			// The vector from the sun to the screen centre (88,104) is lengthened by a quarter,
			// and one step is a quarter of it. A sun at x 8 gives 80+20 = 100 and a step of 25.
			int wx2 = ((wx-fx)+((wx-fx)>>2));
			int wy2 = ((wy-fy)+((wy-fy)>>2));
			
			int auxx = (wx2<<8)>>2;
			int auxy = (wy2<<8)>>2;
			// Frame 3 goes two steps behind the sun and frame 4 eight steps past that point. With
			// step 25 from x 8, they land at -42 and 158.
			int startx = fx - ((auxx>>8)<<1);
			int starty = fy - ((auxy>>8)<<1);
			
			flareSprite.drawAligned(g,3, startx, starty, 0,(byte) (Graphics.TOP | Graphics.HCENTER));
			flareSprite.drawAligned(g,4, startx + ((auxx>>8)<<3), starty + ((auxy>>8)<<3), 0,(byte) (Graphics.TOP | Graphics.HCENTER));
			
			fx = flareX+flareOffsetX;
			fy = flareY+flareOffsetY;
			
			// Frames 3 down to 0 are drawn one step apart, moving from the sun toward the centre;
			// from x 8 they land at 33, 58, 83 and 108.
			for (int i = 0; i < 4; i++) {
				fx += auxx>>8;
				fy += auxy>>8;
				flareSprite.drawAligned(g,3-i, fx, fy, 0,(byte) (Graphics.TOP | Graphics.HCENTER));
			}
		}
	}

	/**
	 * Registers the class again and resets every static table and state field to its declared
	 * starting value.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.i");
		layerOrder = new byte[] {8,2,1,7,3,5,0,4,6};
		baseSpeeds = new int[] {246, 220, 175, 235, 190, 175, 200, 177, 170};
		layerSpeeds = new int[] {5, 6, 7, 5, 6, 8, 8, 6, 6};
		layerImageIndices = new byte[][] {
			{3,22,4},
			{5,6,12},
			{3,10,11},
			{3,0,9},
			{15,16,7},
			{19,17,8},
			{14,18,14},
			{3,21,20},
			{3,0,7}};
		spriteSpecs = new int[][] {
				{0,0,7,0,20,30,0,1,3,1,25,0},
				{1,0,6,0,10,10,0,-1,0,-1,0,0},
				{0,0,0,5,10,20,0,-1,0,-1,0,0},
				{1,0,2,0,15,80,0,0,2,1,0,0},
				{0,0,2,180,14,0,0,2,0,0,0,1},
				{0,0,4,1,16,20,0,1,2,1,0,0},
				{0,0,4,9,20,50,0,1,3,1,35,0},
				{0,0,2,180,14,0,0,2,0,0,0,1},
				{0,0,2,180,8,0,0,2,0,0,0,1},
				{0,0,1,180,12,0,0,2,0,0,0,1},
				{0,0,5,3,20,50,0,1,2,1,5,0},
				{1,0,1,3,20,40,0,2,1,0,5,0},
				{1,0,2,0,20,20,0,0,1,1,0,0},
				{1,0,2,0,20,80,0,0,2,1,0,0},
				{1,0,3,0,20,40,0,2,0,1,0,0},
				{0,0,3,0,20,20,0,0,2,1,4,0},
				{0,0,6,0,20,40,0,1,1,1,0,0},
				{0,0,6,10,18,90,0,1,3,1,38,0},
				{0,1,6,0,20,40,0,1,0,1,0,0},
				{0,0,2,2,14,50,0,0,2,1,0,0},
				{0,0,2,2,15,40,0,0,3,1,0,0},
				{1,0,13,4,20,40,1,1,3,1,30,0},
				{1,0,13,4,18,40,1,1,3,1,30,0}
		};
		stage = 0;
		ready = false;
		skyColor = 0x9BE6FF;
		groundColor = 0x74000C;
		sunColor = skyColor;
		theme = 0;
	}

	/**
	 * Zeroes the static state fields, colours included, but leaves the static tables as they are.
	 */
	public static void staticSuperCleaningRoutine() {
		baseWidth = 0;
		phase = 0;
		stage = 0;
		ready = false;
		skyColor = 0;
		groundColor = 0;
		sunColor = 0;
		theme = 0;
	}

}
