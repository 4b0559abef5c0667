/*
 * Totals the material and accessory costs of an order. accumulate normalises the accessory and
 * stock lists in place and hands each list to the order's Arrange. The Arrange calls visit back
 * once per group of rows, passing the shared `lines` list as context. visit adds prices into
 * arrays indexed by material group and appends CutLine rows. The order's costs object then
 * summarises the result. `order` must be set before accumulate runs, and clear resets every total
 * so the instance can be reused.
 */
package NorriNix;

import BestFit.AccInfo;
import BestFit.Piece;
import BestFit.StockPiece;

import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyP;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.Group;
import com.mirivia.printing.RowVisitor;
import com.mirivia.printing.SortKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class CostAccumulator implements RowVisitor {
   double m_minQ;
   public double windowArea;
   double otherCost;
   double[] colorCost;
   public double totalMaterialCost;
   public double totalCostWithQty;
   public double unitsTotal;
   double[] materialQty;
   /**
    * Holds two slots per material, indexed `Material.count() * m_fixedCount + group`, so an index
    * is in range only when m_fixedCount is 0 or 1. For example, with 5 materials, group 3 and
    * m_fixedCount 1 land at index 8.
    */
   double[] materialCost = new double[2 * KeyP.Material.count()];
   double[] materialWeight = new double[KeyP.Material.count()];
   /**
    * Each selected group's price sum is scaled by this to give CutLine.valueSum; clear sets it to
    * 0.
    */
   int multiplier;
   /**
    * Supplies the Arrange, the costs summariser and the current price list index, so it must be
    * non-null before accumulate or visit is called.
    */
   OrderDoc order;

   public CostAccumulator() {
      this.materialQty = new double[KeyP.Material.count()];
      this.colorCost = new double[KeyP.Material.count()];
      this.clear();
   }

   /**
    * Zeroes the arrays in place rather than reallocating them, so their lengths stay tied to
    * KeyP.Material.count().
    */
   final void clear() {
      Arrays.fill(this.materialCost, 0.0D);
      Arrays.fill(this.materialWeight, 0.0D);
      Arrays.fill(this.materialQty, 0.0D);
      Arrays.fill(this.colorCost, 0.0D);
      this.m_minQ = 0.0D;
      this.windowArea = 0.0D;
      this.multiplier = 0;
      this.otherCost = 0.0D;
      this.totalMaterialCost = 0.0D;
      this.totalCostWithQty = 0.0D;
      this.unitsTotal = 0.0D;
   }

   /**
    * Sum over all material groups of the StockPiece.m_cost values that visit added per group.
    */
   final double totalColorCost() {
      return Arrays.stream(this.colorCost).sum();
   }

   /**
    * Mutates `stock` and `acc` in place and appends to `lines`. A null `prices` skips price lookup
    * and unit-weight recording, but the lines and totals are still built.
    */
   final void accumulate(List<StockPiece> stock, List<AccInfo> acc, List<CutLine> lines, HashMap<String, Double> prices, ActualWindow w, double totalQty) {
      if (!acc.isEmpty()) {
         for(int i = 0; i < acc.size(); ++i) {
            AccInfo info;
            if ((info = acc.get(i)).getUnit() == KeyA.UM.mq) {
               // accessories sold per square metre: fold the factor into the quantities
               info.count *= info.factor;
               info.amount *= info.factor;
               info.m_size = new RealPoint(1.0D, 1.0D);
               Piece.mergeFrom(info, acc, i);
            }

            if (prices != null) {
               // Looks up prices for this accessory code using the order's current price list
               // index.
               NorriNix.getInstance().archive.fillAccessoryPrices(prices, info.m_code, this.order.m_currPrice);
            }
         }

         // Runs only when there are accessories; `this` is the visitor and `lines` becomes the
         // context that visit casts back to a List.
         this.order.arrange.dispatch(null, this, acc, lines);
      }

      // Removes stock pieces with a positive m_lineIdx; pieces with zero or negative values stay.
      stock.removeIf((piece) -> {
         if (piece.m_lineIdx > 0) {
            return true;
         } else {
            return false;
         }
      });
      if (!stock.isEmpty()) {
         for(int i = 0; i < stock.size(); ++i) {
            StockPiece piece = stock.get(i);
            // spread the quantity into the totals so every entry counts once
            piece.m_length *= (double)piece.m_qty;
            piece.m_price *= (double)piece.m_qty;
            piece.m_cost *= (double)piece.m_qty;
            piece.m_pieces /= piece.m_qty;
            piece.m_qty = 1;
            Piece.mergeFrom(piece, stock, i);
            this.materialQty[piece.group] += piece.m_length;
            // Weight adds m_peso times length divided by 1000. A piece with m_peso 1.5 and length
            // 6000 adds 9.0 to its group.
            this.materialWeight[piece.group] += piece.m_peso * piece.m_length / 1000.0D;
            if (prices != null) {
               // Records the piece's unit weight, not its price, under the key "P$" followed by
               // the code.
               prices.put((new StringBuilder("P$")).append(piece.m_code).toString(), piece.m_unitWeight);
            }
         }

         this.order.arrange.dispatch(null, this, stock, lines);
      }

      // Runs even when both lists were empty, so the summary is always produced.
      this.order.costs.summarize(lines, this, w, stock, acc, totalQty);
   }

   @Override
   public final void visit(Arrange.PrintJob job, List rows, Object context) {
      List lines = (List)context;
      Group grouping = this.order.arrange.getGroupings()[((SortKey)rows.get(0)).group].getGroup(((SortKey)rows.get(0)).index);
      if (!this.order.costs.m_bCalcAll && !grouping.isSelected()) {
         lines.add(new CutLine(-1, 0, 0, grouping.getName()));
      } else {
         double sum = 0.0D;

         for (SortKey key : (List<SortKey>)rows) {
            Piece piece = (Piece)key;
            sum += piece.m_price;
            // Groups numbered below the material count hold StockPieces, so the cast holds there.
            // Those prices go to materialCost, totalMaterialCost and colorCost, while higher
            // groups go to otherCost.
            if (((SortKey)rows.get(0)).group < KeyP.Material.count()) {
               StockPiece stockPiece = (StockPiece)piece;
               this.materialCost[KeyP.Material.count() * stockPiece.m_fixedCount + ((SortKey)rows.get(0)).group] += piece.m_price;
               this.totalMaterialCost += piece.m_price;
               this.colorCost[((SortKey)rows.get(0)).group] += stockPiece.m_cost;
            } else {
               this.otherCost += piece.m_price;
            }
         }

         // With m_bCalcAll set, an unselected group still feeds the totals above but gets no
         // CutLine.
         if (grouping.isSelected()) {
            CutLine line;
            (line = new CutLine(0, ((SortKey)rows.get(0)).group, ((SortKey)rows.get(0)).index, grouping.getName())).sizeSum = sum;
            line.valueSum = sum * (double)this.multiplier;
            lines.add(line);
         }
      }
   }
}
