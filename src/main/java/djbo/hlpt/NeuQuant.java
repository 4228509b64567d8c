package djbo.hlpt;

import java.awt.image.BufferedImage;

/**
 * Colour quantiser for GIF output: reduces an image to at most 256 colours with a self-organising
 * network of colours (the Kohonen neural network method published by Anthony Dekker in 1994).
 * The network learns from a sample of the image's pixels, then each pixel is mapped to its
 * nearest network colour. Fully transparent pixels are left out of the learning and stay fully
 * transparent; the network then has 255 colours so the transparent one fits too.
 */
final class NeuQuant {

    // Primes near 500 step through the picture so that samples do not follow its rows.
    private static final int PRIME1 = 499;
    private static final int PRIME2 = 491;
    private static final int PRIME3 = 487;
    private static final int PRIME4 = 503;
    /**
     * Below this many opaque pixels, every pixel is learned once, in order, with step 1 and no
     * thinning.
     */
    private static final int MIN_PICTURE_PIXELS = PRIME4;

    /**
     * Learning rate and radius shrink 100 times per pass, once every samplePixels / 100 samples.
     */
    private static final int CYCLES = 100;

    // Network values are kept 4 bits more exact than a colour byte.
    private static final int NET_BIAS_SHIFT = 4;
    // Frequencies and biases are fixed point with 16 fraction bits.
    private static final int INT_BIAS_SHIFT = 16;
    private static final int INT_BIAS = 1 << INT_BIAS_SHIFT;
    private static final int GAMMA_SHIFT = 10;
    private static final int BETA_SHIFT = 10;
    /**
     * BETA is 64 and BETA_GAMMA is 65536, which is 64 * 1024.
     */
    private static final int BETA = INT_BIAS >> BETA_SHIFT;
    private static final int BETA_GAMMA = INT_BIAS << (GAMMA_SHIFT - BETA_SHIFT);

    private static final int RADIUS_BIAS_SHIFT = 6;
    /**
     * Radius is kept in 1/64ths of an entry and loses 1/30 of itself each cycle.
     */
    private static final int RADIUS_BIAS = 1 << RADIUS_BIAS_SHIFT;
    private static final int RADIUS_DEC = 30;

    private static final int ALPHA_BIAS_SHIFT = 10;
    private static final int INIT_ALPHA = 1 << ALPHA_BIAS_SHIFT;
    private static final int RAD_BIAS_SHIFT = 8;
    private static final int RAD_BIAS = 1 << RAD_BIAS_SHIFT;
    /**
     * An entry moves alpha / 1024 of the way. Neighbour weights carry 8 more bits, so they are
     * divided by 2^18.
     */
    private static final int ALPHA_RAD_BIAS = 1 << (ALPHA_BIAS_SHIFT + RAD_BIAS_SHIFT);

    /**
     * Pixels learned per sample pass are about a quarter million; larger images are sampled more
     * thinly (every n-th pixel, n from 1 to 30).
     */
    private static final int PIXELS_PER_SAMPLE_STEP = 250000;

    private final int width;
    private final int height;
    /**
     * The image's pixels as ARGB; getPixels maps them in place.
     */
    private final int[] pixels;
    /**
     * Indices of the pixels the network learns from (alpha above 0).
     */
    private final int[] opaque;
    private final int opaqueCount;
    private final int netSize;
    private final int sampleFactor;

    /**
     * network[i] holds blue, green, red and, after learning, the colour's own index.
     */
    private final int[][] network;
    private final int[] netIndex = new int[256];
    private final int[] bias;
    private final int[] freq;
    private final int[] radPower;
    private boolean learned;

    /**
     * @param observer the window that asked, as the image observer
     */
    NeuQuant(BufferedImage image, HFrm observer) {

        width = image.getWidth(observer);
        height = image.getHeight(observer);
        pixels = image.getRGB(0, 0, width, height, null, 0, width);

        int count = 0;
        int[] indices = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {

            // Any alpha above 0 is learned and later painted opaque; only alpha 0 stays
            // transparent.
            if ((pixels[i] >>> 24) != 0) {

                indices[count++] = i;
            }
        }

        opaque = indices;
        opaqueCount = count;
        netSize = (count < pixels.length) ? 255 : 256;
        // With 3,000,000 opaque pixels every 12th is learned. Under 500,000 every pixel is
        // learned, and from 7,500,000 up every 30th.
        sampleFactor = Math.max(1, Math.min(30, count / PIXELS_PER_SAMPLE_STEP));

        network = new int[netSize][4];
        bias = new int[netSize];
        freq = new int[netSize];
        // rad starts at netSize >> 3 (31 or 32) and never grows, so one weight per distance below
        // it fits.
        radPower = new int[netSize >> 3];

        // The network starts as a grey ramp from black to white.
        for (int i = 0; i < netSize; i++) {

            // Entry i gets i * 4096 / netSize, so entry 255 of 256 gets 4080 (255 in colour
            // bytes).
            int value = (i << (NET_BIAS_SHIFT + 8)) / netSize;
            network[i][0] = value;
            network[i][1] = value;
            network[i][2] = value;
            freq[i] = INT_BIAS / netSize;
            bias[i] = 0;
        }
    }

    /**
     * Whether the ColorReducer should be used instead: when the memory left could not hold what
     * this quantiser needs for an image of this size (a copy of its pixels, an index list and the
     * reduced image, 12 bytes a pixel).
     */
    static boolean useColorReducer(int width, int height) {

        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());

        // 12L makes the product long, so very large images do not overflow int.
        return 12L * width * height > available;
    }

    /**
     * Trains the network on the image, then orders it for the nearest colour search.
     */
    final void learn() {

        // With no opaque pixel, the grey ramp becomes the palette.
        if (opaqueCount > 0) {

            train();
        }

        // Back to colour bytes, each entry knowing its own index.
        for (int i = 0; i < netSize; i++) {

            network[i][0] >>= NET_BIAS_SHIFT;
            network[i][1] >>= NET_BIAS_SHIFT;
            network[i][2] >>= NET_BIAS_SHIFT;
            // This is recorded before buildIndex reorders the entries. search returns this
            // original index, and getPixels looks colours up by it.
            network[i][3] = i;
        }

        buildIndex();
        learned = true;
    }

    /**
     * The image's pixels, each replaced by its nearest network colour (opaque), fully transparent
     * ones by 0. Runs learn first when it has not run.
     */
    final int[] getPixels() {

        if (!learned) {

            learn();
        }

        int[] colourOf = new int[netSize];
        for (int i = 0; i < netSize; i++) {

            int[] entry = network[i];
            colourOf[entry[3]] = 0xff000000 | (entry[2] << 16) | (entry[1] << 8) | entry[0];
        }

        for (int i = 0; i < pixels.length; i++) {

            int argb = pixels[i];
            if ((argb >>> 24) == 0) {

                pixels[i] = 0;
            }
            else {

                pixels[i] = colourOf[search((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff)];
            }
        }

        return pixels;
    }

    private void train() {

        int factor = (opaqueCount < MIN_PICTURE_PIXELS) ? 1 : sampleFactor;
        // Thinner sampling decays alpha more slowly: factor 1 divides by 30, factor 30 by 39.
        int alphaDec = 30 + ((factor - 1) / 3);
        int samplePixels = opaqueCount / factor;
        // Kept at least 1, so with fewer than 100 samples the modulo below never divides by zero.
        int delta = Math.max(1, samplePixels / CYCLES);

        int alpha = INIT_ALPHA;
        int radius = (netSize >> 3) * RADIUS_BIAS;
        int rad = radius >> RADIUS_BIAS_SHIFT;
        if (rad <= 1) {

            rad = 0;
        }

        setRadPower(rad, alpha);

        // A step that is no divisor of the pixel count visits every pixel before repeating one.
        int step;
        // The four primes multiply past int range, so no count is divisible by all of them, and
        // the last step also visits every pixel.
        if (opaqueCount < MIN_PICTURE_PIXELS) {

            step = 1;
        }
        else if ((opaqueCount % PRIME1) != 0) {

            step = PRIME1;
        }
        else if ((opaqueCount % PRIME2) != 0) {

            step = PRIME2;
        }
        else if ((opaqueCount % PRIME3) != 0) {

            step = PRIME3;
        }
        else {

            step = PRIME4;
        }

        int position = 0;
        for (int i = 1; i <= samplePixels; i++) {

            int argb = pixels[opaque[position]];
            int b = (argb & 0xff) << NET_BIAS_SHIFT;
            int g = ((argb >> 8) & 0xff) << NET_BIAS_SHIFT;
            int r = ((argb >> 16) & 0xff) << NET_BIAS_SHIFT;

            int winner = contest(b, g, r);

            moveTowards(network[winner], alpha, INIT_ALPHA, b, g, r);
            if (rad > 0) {

                moveNeighbours(rad, winner, b, g, r);
            }

            position += step;
            // One subtraction is enough, because either step is 1 or opaqueCount is at least 503,
            // the largest step.
            if (position >= opaqueCount) {

                position -= opaqueCount;
            }

            if ((i % delta) == 0) {

                alpha -= alpha / alphaDec;
                radius -= radius / RADIUS_DEC;
                rad = radius >> RADIUS_BIAS_SHIFT;
                if (rad <= 1) {

                    rad = 0;
                }

                setRadPower(rad, alpha);
            }
        }
    }

    private void setRadPower(int rad, int alpha) {

        for (int i = 0; i < rad; i++) {

            // Weight falls with squared distance. With rad 32 and alpha 1024, distance 16 gets
            // 1024 * 192, three quarters of a full move.
            radPower[i] = alpha * (((rad * rad - i * i) * RAD_BIAS) / (rad * rad));
        }
    }

    /**
     * Finds the closest network colour, and the closest once each colour's bias is counted, which
     * keeps rarely winning colours in play. Frequencies and biases are updated on the way.
     */
    private int contest(int b, int g, int r) {

        int bestDistance = Integer.MAX_VALUE;
        int bestBiasDistance = Integer.MAX_VALUE;
        int bestPosition = -1;
        int bestBiasPosition = -1;

        for (int i = 0; i < netSize; i++) {

            int[] entry = network[i];
            int distance = Math.abs(entry[0] - b) + Math.abs(entry[1] - g) + Math.abs(entry[2] - r);

            if (distance < bestDistance) {

                bestDistance = distance;
                bestPosition = i;
            }

            // bias has 16 fraction bits and distances have 4, so shifting by 12 brings bias to
            // distance scale.
            int biasDistance = distance - (bias[i] >> (INT_BIAS_SHIFT - NET_BIAS_SHIFT));
            if (biasDistance < bestBiasDistance) {

                bestBiasDistance = biasDistance;
                bestBiasPosition = i;
            }

            int betaFreq = freq[i] >> BETA_SHIFT;
            freq[i] -= betaFreq;
            bias[i] += betaFreq << GAMMA_SHIFT;
        }

        // Frequency and bias reward the plainly closest colour, while the biased winner is the one
        // returned and moved.
        freq[bestPosition] += BETA;
        bias[bestPosition] -= BETA_GAMMA;

        return bestBiasPosition;
    }

    private static void moveTowards(int[] entry, int amount, int scale, int b, int g, int r) {

        entry[0] -= (amount * (entry[0] - b)) / scale;
        entry[1] -= (amount * (entry[1] - g)) / scale;
        entry[2] -= (amount * (entry[2] - r)) / scale;
    }

    /**
     * Moves the winner's neighbours in the network towards the colour, less the farther they are.
     */
    private void moveNeighbours(int rad, int winner, int b, int g, int r) {

        int low = Math.max(winner - rad, -1);
        int high = Math.min(winner + rad, netSize);

        int up = winner + 1;
        int down = winner - 1;
        int m = 1;

        while ((up < high) || (down > low)) {

            // Entries at the same distance on both sides share one weight, and m stays below rad.
            int amount = radPower[m++];

            if (up < high) {

                moveTowards(network[up++], amount, ALPHA_RAD_BIAS, b, g, r);
            }

            if (down > low) {

                moveTowards(network[down--], amount, ALPHA_RAD_BIAS, b, g, r);
            }
        }
    }

    /**
     * Sorts the network by green and records, for each green value, where to start searching.
     */
    private void buildIndex() {

        int previousGreen = 0;
        int start = 0;
        int last = netSize - 1;

        for (int i = 0; i < netSize; i++) {

            int smallest = i;
            int smallestGreen = network[i][1];

            for (int j = i + 1; j < netSize; j++) {

                if (network[j][1] < smallestGreen) {

                    smallest = j;
                    smallestGreen = network[j][1];
                }
            }

            if (smallest != i) {

                int[] swap = network[i];
                network[i] = network[smallest];
                network[smallest] = swap;
            }

            if (smallestGreen != previousGreen) {

                // A green value points into the middle of its run: greens at positions 3 to 6 give
                // (3 + 7) >> 1 = 5. Skipped greens point at the next entry.
                netIndex[previousGreen] = (start + i) >> 1;
                for (int j = previousGreen + 1; j < smallestGreen; j++) {

                    netIndex[j] = i;
                }

                previousGreen = smallestGreen;
                start = i;
            }
        }

        netIndex[previousGreen] = (start + last) >> 1;
        for (int j = previousGreen + 1; j < 256; j++) {

            netIndex[j] = last;
        }
    }

    /**
     * The index of the network colour nearest to r, g, b, searching outwards from the green index.
     */
    private int search(int r, int g, int b) {

        // Distances reach at most 3 * 255 = 765, so the first entry checked always sets best.
        int bestDistance = 1000;
        int best = -1;
        int up = netIndex[g];
        int down = up - 1;

        while ((up < netSize) || (down >= 0)) {

            if (up < netSize) {

                int[] entry = network[up];
                int distance = entry[1] - g;

                // Entries are sorted by green, so once the green gap alone reaches the best
                // distance, nothing farther this way can win.
                if (distance >= bestDistance) {

                    up = netSize;
                }
                else {

                    up++;
                    distance = Math.abs(distance) + Math.abs(entry[0] - b);
                    if (distance < bestDistance) {

                        distance += Math.abs(entry[2] - r);
                        if (distance < bestDistance) {

                            bestDistance = distance;
                            best = entry[3];
                        }
                    }
                }
            }

            if (down >= 0) {

                int[] entry = network[down];
                int distance = g - entry[1];

                if (distance >= bestDistance) {

                    down = -1;
                }
                else {

                    down--;
                    distance = Math.abs(distance) + Math.abs(entry[0] - b);
                    if (distance < bestDistance) {

                        distance += Math.abs(entry[2] - r);
                        if (distance < bestDistance) {

                            bestDistance = distance;
                            best = entry[3];
                        }
                    }
                }
            }
        }

        return best;
    }
}
