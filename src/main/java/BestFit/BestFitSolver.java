/*
 * Packs the cut pieces of one section into stock bars and keeps the best layout found over several
 * settings, all inside the constructor. For each enabled loss limit and each of three crop modes,
 * and optionally for each standard crop length given to the last bar, it copies the items and bars
 * and runs packBars. packBars repeatedly asks search for the best cutting pattern on each bar with
 * capacity left, then takes the pattern with the least waste. The fields cropMode, lossLimit,
 * items and currentBar are shared state: the constructor and packBars set them before search and
 * maxCopies read them. Results reach the caller through params.pieceGroup and the outputBars and
 * selectedBars lists.
 */
package BestFit;

import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.IntStream;

public final class BestFitSolver {
    /**
     * Loss limits indexed by the bit positions 0 to 5 of m_optEff; bit k selects
     * STANDARD_LIMITS[k].
     */
    private static final double[] STANDARD_LIMITS = {10.0, 25.0, 50.0, 100.0, 250.0, 500.0};
    private int cropMode;
    private double lossLimit;
    private double kerf;
    private double m_maxTrunc;
    /**
     * Static, so the latest solver's monitor is the one every instance reports to and checks for
     * cancellation.
     */
    private static DownloadProgress progressMonitor;
    private FitItem[] items;
    private Bar currentBar;
    private BestFit bestFit;
    private FitOptions input;

    BestFitSolver(BestFit parentFit, DownloadProgress progress, FitOptions params, double kerf,
                  double maxTruncation, String message, ArrayList<Bar> inputBars,
                  ArrayList<Bar> outputBars, ArrayList<Bar> selectedBars,
                  ArrayList<Double> standardCropLengths) {
        progressMonitor = progress;
        bestFit = parentFit;
        this.input = params;
        this.kerf = kerf;
        // A maximum truncation below 1.0 means no limit, so every reversible piece stays
        // reversible.
        m_maxTrunc = maxTruncation < 1.0 ? Double.MAX_VALUE : maxTruncation;

        PackResult bestResult = new PackResult();
        int totalPieces;
        // The total is the sum of every item's group, the number of pieces still to cut. With no
        // pieces there is nothing to pack, so the constructor throws.
        if ((totalPieces = params.fitItems.stream().mapToInt(fitItem -> fitItem.group).sum()) == 0) {
            throw new IllegalArgumentException("Nessun taglio");
        } else {
            int activeOptimizationMode = -1;
            int cycleCount;
            // Between one and six loss limits must be enabled; any other count throws without a
            // message.
            if ((cycleCount = params.m_optEff.cardinality()) > 0 && cycleCount <= 6) {
                // Each enabled limit runs three crop modes, and each run advances the monitor by
                // every piece it packs, hence 3 × pieces × limits. For example, 10 pieces and 2
                // limits give 60, or 180 with three standard crop lengths.
                int progressBarMaximum = 3 * totalPieces * cycleCount;
                if (!standardCropLengths.isEmpty()) {
                    // -1 means a single pass; otherwise it indexes the standard crop length tried
                    // on the last bar.
                    activeOptimizationMode = 0;
                    progressBarMaximum *= standardCropLengths.size();
                }

                progressMonitor.setMaximum(progressBarMaximum);
                progressMonitor.setNote(message);
                progressMonitor.setProgress(0);

                // Runs once without standard crop lengths, otherwise once per crop length.
                do {
                    // every enabled loss limit is tried with each of the three crop modes
                    for (int optimizationMode = 0; optimizationMode < 18; ++optimizationMode) {
                        int optimizationTypeIndex;
                        // optimizationMode 0..17 splits into a limit index and a crop mode: 7
                        // gives index 2 (limit 50.0) and crop mode 1. Limits whose bit is off are
                        // skipped.
                        if (params.m_optEff.get(optimizationTypeIndex = optimizationMode / 3)) {
                            lossLimit = STANDARD_LIMITS[optimizationTypeIndex];
                            cropMode = optimizationMode % 3;
                            // Fresh item copies, because packBars decrements each group as pieces
                            // are placed and must not touch params.fitItems.
                            items = new FitItem[params.fitItems.size()];
                            Arrays.setAll(items, i -> new FitItem(params.fitItems.get(i)));
                            ArrayList<BarItem> barItems = new ArrayList();
                            ArrayList<Bar> remainingBars = new ArrayList();
                            Bar[] inputBarsCopy;
                            // Bars are copied too, because packBars lowers their capacity;
                            // comparing the copies with the originals later shows how many of each
                            // bar were used.
                            Arrays.setAll(inputBarsCopy = new Bar[inputBars.size()],
                                    k -> (Bar) inputBars.get(k).copy());
                            if (activeOptimizationMode >= 0) {
                                inputBarsCopy[inputBars.size() - 1].length =
                                        standardCropLengths.get(activeOptimizationMode);
                            }

                            PackResult packResult =
                                    packBars(inputBarsCopy, remainingBars, barItems, totalPieces);
                            // The run becomes the new best when its total material length is
                            // smaller, or equal with a lower waste percent. Against the initial
                            // PackResult (length Double.MAX_VALUE), the first finite run always
                            // wins.
                            if ((!(packResult.totalLength < bestResult.totalLength)
                                    && (
                                    packResult.totalLength != bestResult.totalLength
                                            || !(packResult.wastePercent < bestResult.wastePercent)))
                                    ? false
                                    : true) {
                                params.pieceGroup.m_barItems = barItems;
                                Collections.sort(params.pieceGroup.m_barItems);
                                outputBars.clear();
                                selectedBars.clear();

                                // Every bar type whose capacity dropped during the run is reported
                                // as a copy whose capacity is the number of bars consumed. For
                                // example, an original capacity of 5 with 2 left gives 3.
                                for (int bi = 0; bi < inputBars.size(); ++bi) {
                                    Bar originalBar;
                                    if ((originalBar = inputBars.get(bi)).capacity >
                                            inputBarsCopy[bi].capacity) {
                                        // With standard crop lengths, the original last bar takes
                                        // the crop length of the winning pass before it is copied.
                                        if (bi == inputBars.size() - 1 && activeOptimizationMode >= 0) {
                                            originalBar.length =
                                                    standardCropLengths.get(activeOptimizationMode);
                                        }

                                        Bar remainingBar;
                                        (remainingBar = (Bar) originalBar.copy()).capacity =
                                                originalBar.capacity - inputBarsCopy[bi].capacity;
                                        outputBars.add(remainingBar);
                                    }
                                }

                                // Remnants produced by the winning run are handed back as copies.
                                for (Bar remnant : remainingBars) {
                                    selectedBars.add((Bar) remnant.copy());
                                }

                                bestResult.pieceCount = packResult.pieceCount;
                                bestResult.totalLength = packResult.totalLength;
                                bestResult.wastePercent = packResult.wastePercent;
                            }
                        }
                    }
                } while (activeOptimizationMode >= 0
                        && ++activeOptimizationMode != standardCropLengths.size());

                // After all passes, the best run's waste percent and bar count are stored on the
                // piece group.
                params.pieceGroup.m_avgCost = bestResult.wastePercent;
                params.pieceGroup.m_sheetCount = bestResult.pieceCount;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Angles nearly equal to π/2 are square cuts and use the 90° scrap; every other angle uses the
     * 45° scrap.
     */
    private double scrapForAngle(double angle) {
        return Utils.isNearlyEqual(angle, 1.5707963267948966) ? input.m_scrap90 : input.m_scrap45;
    }

    /**
     * Scrap charged to a piece is the mean of the scraps for its two end angles. For example,
     * scraps of 4 and 10 charge 7.
     */
    private double averageScrapAt(FitItem item) {
        return (scrapForAngle(item.m_angleL) + scrapForAngle(item.m_angleR)) / 2.0;
    }

    /**
     * Depth-first enumeration of how many copies of each item from startIndex to endIndex fit in
     * remainingLength, building counts in currentCombination. Every increment is undone before the
     * method returns or moves on, so the caller's array comes back unchanged. Cancellation through
     * the monitor closes it and throws.
     */
    private void search(int startIndex, int endIndex, double remainingLength,
                        double previousRightAngle, int[] currentCombination, Solution bestSolution) {
        if (progressMonitor.isCanceled()) {
            progressMonitor.close();
            throw new IllegalArgumentException("Canceled");
        } else {
            progressMonitor.advance(0);

            for (int i = startIndex; i <= endIndex; ++i) {
                // Items whose count already equals their group have no copies left to place.
                if (currentCombination[i] != items[i].group) {
                    // When an item has the same total length as the item before it, it is only
                    // used once the previous one is exhausted. Otherwise the same lengths would be
                    // enumerated in several orders; only adjacent items are compared.
                    if (i > 0 &&
                            items[i].totalLength(bestFit, null) ==
                                    items[i - 1].totalLength(bestFit, null)
                            && items[i - 1].group > currentCombination[i - 1]) {
                        continue;
                    }

                    // Each placed piece costs its total length plus its average end scrap.
                    double nextRemainingLength = remainingLength - items[i].totalLength(bestFit, null)
                            - averageScrapAt(items[i]);

                    double nextRightAngle = items[i].m_angleR;
                    // For a reversible piece, a cut angle that complements the previous right
                    // angle to 90° lets the cut be shared and adds the depth m_stockLen. When it is the
                    // right angle that matches, the piece is flipped, so its left angle becomes
                    // the next right angle. A piece longer than m_maxTrunc has the flag cleared on
                    // the item itself and is never reversed again.
                    if (items[i].side.m_bReversibile) {
                        if (items[i].length > m_maxTrunc) {
                            items[i].side.m_bReversibile = false;
                        } else if (Utils.isNearlyEqual(items[i].m_angleL + previousRightAngle,
                                1.5707963267948966)) {
                            nextRemainingLength += items[i].side.m_stockLen;
                        } else if (Utils.isNearlyEqual(items[i].m_angleR + previousRightAngle,
                                1.5707963267948966)) {
                            nextRightAngle = items[i].m_angleL;
                            nextRemainingLength += items[i].side.m_stockLen;
                        }
                    }

                    // The piece does not fit, so the next item is tried at this level.
                    if (nextRemainingLength < 0.0) {
                        continue;
                    }

                    ++currentCombination[i];
                    int nextEnd;
                    // When the last open item has just been used up, nextEnd moves down past every
                    // exhausted item. If it reaches index 0 and that item is also used up, every
                    // remaining piece fits in this pattern, so it is stored without comparison and
                    // the search returns.
                    if (i == (nextEnd = endIndex)) {
                        for (; items[nextEnd].group == currentCombination[nextEnd];
                             --nextEnd) {
                            if (nextEnd <= 0) {
                                bestSolution.store(nextRemainingLength,
                                        maxCopies(currentCombination), currentCombination,
                                        currentBar.flagged);
                                --currentCombination[i];
                                return;
                            }
                        }
                    }

                    boolean isBetterSolution;
                    // A leaf is reached when not even one more copy of the item at nextEnd,
                    // scrap included, fits in the remaining length.
                    if (nextRemainingLength <
                            items[nextEnd].totalLength(bestFit, null) +
                                    averageScrapAt(items[nextEnd])) {
                        // Calls reach maxCopies only after a count was incremented, so at least
                        // one item is selected.
                        int copyCount = maxCopies(currentCombination);
                        if (isBetterSolution =
                                bestSolution.isBetter(nextRemainingLength, copyCount,
                                        currentBar.flagged, cropMode)) {
                            bestSolution.store(nextRemainingLength, copyCount, currentCombination,
                                    currentBar.flagged);
                        }
                    } else {
                        search(i, nextEnd, nextRemainingLength, nextRightAngle,
                                currentCombination, bestSolution);
                    }

                    --currentCombination[i];
                    // After exploring a branch, the loop stops at this level once the best waste
                    // is within the loss limit. Modes 0 and 2 allow lossLimit per bar copy, mode 1
                    // an absolute lossLimit. For example, with limit 25 and 3 copies, modes 0 and
                    // 2 stop at waste ≤ 75.
                    switch (cropMode) {
                        case 0:
                            isBetterSolution = bestSolution.waste <=
                                    lossLimit * (double) bestSolution.count;
                            break;
                        case 1:
                            isBetterSolution = bestSolution.waste <= lossLimit;
                            break;
                        case 2:
                            isBetterSolution = bestSolution.waste <=
                                    lossLimit * (double) bestSolution.count;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }

                    if (isBetterSolution) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The pattern can be repeated only as long as each selected item has copies left and bars
     * remain. With groups 10 and 7, counts 3 and 2, and capacity 2, this gives min(2, min(10/3,
     * 7/2)) = min(2, 3) = 2.
     */
    private int maxCopies(int[] selectedCounts) {
        return Math.min(currentBar.capacity,
                IntStream.range(0, items.length)
                        .filter((
                                i) -> selectedCounts[i] > 0
                                        ? true
                                        : false).map((
                                i) -> items[i].group / selectedCounts[i]).min().getAsInt());
    }

    /**
     * Greedy packing: each round picks the best pattern over all bars with capacity, commits it
     * for as many copies as it allows, and repeats until totalPiecesToPack reaches 0. It mutates
     * items' groups and the bars' capacities, appends to barItems and generatedRemnants, and
     * returns totals for comparing runs.
     */
    private PackResult packBars(Bar[] availableBars, ArrayList<Bar> generatedRemnants,
                                ArrayList<BarItem> barItems, int totalPiecesToPack) {
        // Items are sorted with FitItem's natural order; the duplicate-length pruning in search
        // only compares neighbours in this order.
        Arrays.sort(items);
        int[] currentCombination = new int[items.length];
        double totalScrapFilling = 0.0;
        double totalMaterialLength = 0.0;
        PackResult result = new PackResult();

        while (totalPiecesToPack > 0) {
            Solution bestSolution = new Solution(items.length);
            Bar selectedBar = null;
            int barCount = availableBars.length;

            for (int barIndex = 0; barIndex < barCount; ++barIndex) {
                Bar candidateBar;
                if ((candidateBar = availableBars[barIndex]).capacity != 0) {
                    currentBar = candidateBar;
                    Solution candidateSolution = new Solution(items.length);
                    Arrays.fill(currentCombination, 0);
                    // The highest index whose item still has pieces; search never needs to look
                    // past it.
                    int lastIndex = IntStream.range(0, items.length)
                            .map((i) -> items.length - i - 1)
                            .filter((i) -> items[i].group > 0 ? true : false).findFirst()
                            .getAsInt();
                    // The bar starts with a right angle of π/2, as if the previous cut were
                    // square.
                    search(0, lastIndex, candidateBar.length, 1.5707963267948966, currentCombination,
                            candidateSolution);
                    // Bars are compared in mode 1, by absolute waste, with remnant preference
                    // applied. A bar whose search stored nothing keeps waste Double.MAX_VALUE and
                    // never wins.
                    if (bestSolution.isBetter(candidateSolution.waste, candidateSolution.count,
                            candidateSolution.remnant, 1)) {
                        System.arraycopy(candidateSolution.counts, 0, bestSolution.counts, 0,
                                bestSolution.counts.length);
                        bestSolution.count = candidateSolution.count;
                        bestSolution.waste = candidateSolution.waste;
                        bestSolution.remnant = candidateSolution.remnant;
                        selectedBar = candidateBar;
                    }
                }
            }

            // No bar had capacity or fitted any piece, so packing cannot continue.
            if (selectedBar == null) {
                throw new IllegalArgumentException("Nessuna barra compatibile");
            }

            BarItem newBarItem;
            (newBarItem = new BarItem()).size =
                    selectedBar.length + (selectedBar.flagged ? 0.0 : kerf);
            newBarItem.locked = selectedBar.flagged;
            newBarItem.fill = selectedBar.length;
            newBarItem.price = bestSolution.waste;
            newBarItem.index = bestSolution.count;
            int totalSelectedPieces = 0;

            for (int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                if (bestSolution.counts[itemIndex] != 0) {
                    FitItem selectedPiece;
                    (selectedPiece = new FitItem(items[itemIndex])).group = bestSolution.counts[itemIndex];
                    int selectedCount;
                    // Pieces placed are copies times the per-bar count. For example, 3 copies of a
                    // pattern holding 2 of an item place 6 and lower its group by 6.
                    totalSelectedPieces += selectedCount = bestSolution.count * bestSolution.counts[itemIndex];
                    items[itemIndex].group -= selectedCount;
                    // totalScrapFilling ends as used length minus end scraps minus small
                    // leftovers. For example, one 1000 bar with kerf 5, two pieces with scrap 10
                    // each and a leftover of 30 gives 1000 − 20 − 30 = 950, and a waste percent of
                    // 100 × (1005 − 950) / 1005 ≈ 5.5.
                    totalScrapFilling -= (double) selectedCount * averageScrapAt(items[itemIndex]);
                    newBarItem.addFitItem(selectedPiece);
                }
            }

            barItems.add(newBarItem);
            double materialUsed = (double) bestSolution.count * selectedBar.length;
            totalScrapFilling += materialUsed;
            if (!selectedBar.flagged) {
                materialUsed += (double) bestSolution.count * kerf;
            }

            // A leftover longer than m_minScrap becomes a flagged remnant bar, one per copy,
            // taking id, finish and material from the first bar. Its length is not counted as
            // waste. Shorter leftovers are subtracted as waste instead.
            if (bestSolution.waste > input.m_minScrap) {
                newBarItem.rotated = true;
                double remnantLength = bestSolution.waste;
                int remnantCount = bestSolution.count;
                String remnantId = availableBars[0].m_id;
                String remnantUnit = availableBars[0].m_finish;
                String remnantMaterial = availableBars[0].material;
                Bar scrapRemnant;
                (scrapRemnant = new Bar(remnantId, remnantUnit, remnantMaterial, remnantLength)).flagged = true;
                scrapRemnant.capacity = remnantCount;
                generatedRemnants.add(scrapRemnant);
            } else {
                totalScrapFilling -= (double) bestSolution.count * bestSolution.waste;
            }

            totalMaterialLength += materialUsed;
            // Lowering capacity here is what the constructor compares against the original bars.
            selectedBar.capacity -= bestSolution.count;
            totalPiecesToPack -= totalSelectedPieces;
            progressMonitor.advance(totalSelectedPieces);
            result.pieceCount += bestSolution.count;
        }

        // Waste percent is the share of material consumed by kerf, end scrap and leftovers too
        // short to keep.
        result.wastePercent = 100.0 * (totalMaterialLength - totalScrapFilling) / totalMaterialLength;
        result.totalLength = totalMaterialLength;
        return result;
    }

    /**
     * Defaults represent the worst possible result (infinite length, 100% waste), so any real run
     * replaces them.
     */
    final class PackResult {
        double totalLength = 0.0D;
        double wastePercent = 0.0D;
        int pieceCount = 0;

        PackResult() {
            this.wastePercent = 100.0D;
            this.totalLength = Double.MAX_VALUE;
        }
    }

    /**
     * Best pattern found for one bar: the per-item counts, how many bar copies repeat it, the
     * waste per copy, and whether the bar is a remnant. It starts with one copy and waste
     * Double.MAX_VALUE, so any stored pattern compares as better.
     */
    final class Solution {
        int[] counts;
        int count;
        double waste;
        boolean remnant;
        private BestFitSolver outer;

        Solution(int itemCount) {
            outer = BestFitSolver.this;
            this.remnant = false;
            this.count = 1;
            this.counts = new int[itemCount];
            waste = Double.MAX_VALUE;
        }

        /**
         * With m_bPreferCrop, a remnant (flagged bar) solution always beats a non-remnant one and
         * never loses to it, whatever the mode. Mode 0 prefers lower waste per copy, mode 1 lower
         * absolute waste, and mode 2 more copies, then lower waste per copy. Any other mode returns
         * false.
         */
        final boolean isBetter(double currentWaste, int currentCount, boolean isRemnant, int mode) {
            boolean better = false;
            if (outer.input.m_bPreferCrop) {
                if (isRemnant && !remnant) {
                    return true;
                }

                if (remnant && !isRemnant) {
                    return false;
                }
            }

            switch (mode) {
                case 0:
                    better = currentWaste / currentCount < waste / count;
                    break;
                case 1:
                    better = currentWaste < waste;
                    break;
                case 2:
                    better = currentCount > count
                            || currentCount == count && currentWaste / currentCount < waste / count;
                    break;
                default:
                    break;
            }

            return better;
        }

        /**
         * The counts are copied, not kept, because search keeps mutating its combination array
         * after storing.
         */
        final void store(double wastedLength, int count, int[] counts, boolean isRemnant) {
            this.remnant = isRemnant;
            System.arraycopy(counts, 0, this.counts, 0, this.counts.length);
            this.count = count;
            this.waste = wastedLength;
        }
    }
}
