/*
 * A RecyclerView adapter that draws one item per reading-time reward task. Each item shows the
 * coin amount, the minutes needed, a coin icon colored by position, and connector views that join
 * neighboring items. setTasks swaps the backing list, which getItemCount and onBindViewHolder both
 * read. Tasks already rewarded are drawn faded with a completion mark.
 */
package app.bookshelf.reward;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.bookshelf.rec.bean.ReadTimeTaskBean;

import java.util.List;

public class RewardCoinAdapter extends RecyclerView.Adapter<RewardCoinAdapter.CoinViewHolder>{

    public List<ReadTimeTaskBean> rewardTasks;
    public Context context;

    public RewardCoinAdapter(Context context){
        this.context = context;
    }

    @Override
    public void onBindViewHolder(CoinViewHolder holder, int position) {
        // Connectors: the first item shows firstView and rightView, the last shows only endView,
        // and middle items show only rightView. With one task, position 0 takes the first branch,
        // so endView stays hidden.
        if(!(rewardTasks == null || rewardTasks.isEmpty())){
            if(position == 0){
                holder.firstView.setVisibility(View.VISIBLE);
                holder.rightView.setVisibility(View.VISIBLE);
                holder.endView.setVisibility(View.GONE);
            }else if(position + 1 == rewardTasks.size()){
                holder.firstView.setVisibility(View.GONE);
                holder.endView.setVisibility(View.VISIBLE);
                holder.rightView.setVisibility(View.GONE);
            }else{
                holder.firstView.setVisibility(View.GONE);
                holder.endView.setVisibility(View.GONE);
                holder.rightView.setVisibility(View.VISIBLE);
            }
            // Icon tiers: positions 0 to 2 use the plain coin, 3 and 4 yellow, and 5 onward red.
            if(position < 3){
                holder.coinIcon.setBackgroundResource(R.drawable.bookshelf_reword_coin);
            }else if(position > 2 && position < 5){
                holder.coinIcon.setBackgroundResource(R.drawable.bookshelf_reword_yellow);
            }else{
                holder.coinIcon.setBackgroundResource(R.drawable.bookshelf_reword_red);
            }
            holder.coinNumView.setText(String.valueOf(rewardTasks.get(position).amount));
            holder.timeView.setText(rewardTasks.get(position).progressTo+"分钟");
            // Rewarded tasks get dimmed text, icons at alpha 0x3B out of 0xFF, and a visible
            // check. Both branches set every property, so a recycled view never keeps its previous
            // look. mutate() stops the alpha change from reaching other drawables that share the
            // same state.
            if(rewardTasks.get(position).isReWarded){
                holder.timeView.setTextColor(0x5A181A22);
                holder.coinIcon.getBackground().mutate().setAlpha(0x3B);
                holder.completeIcon.setVisibility(View.VISIBLE);
                holder.completeIcon.getBackground().mutate().setAlpha(0x3B);
            }else{
                holder.timeView.setTextColor(0xA6181A22);
                holder.coinIcon.getBackground().mutate().setAlpha(0XFF);
                holder.completeIcon.setVisibility(View.GONE);
                holder.completeIcon.getBackground().mutate().setAlpha(0XFF);
            }
        }
    }

    @Override
    public CoinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CoinViewHolder holder;
        View view = LayoutInflater.from(context).inflate(R.layout.item_bookshelf_rewads_coin, parent, false);
        holder = new CoinViewHolder(view);
        return holder;
    }

    /**
     * Null is accepted and yields zero items.
     */
    public void setTasks(@Nullable List<ReadTimeTaskBean> tasks) {
        rewardTasks = tasks;
    }

    @Override
    public int getItemCount() {
        return rewardTasks == null ? 0 : rewardTasks.size();
    }

    public class CoinViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView coinNumView;
        public ImageView coinIcon;
        public View firstView;
        public View endView;
        public View rightView;
        public ImageView completeIcon;

        /**
         * Looks up each child view once per inflated item, so binding does no view searches.
         */
        public CoinViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            coinNumView = (TextView) itemView.findViewById(R.id.tv_coin_num);
            coinIcon = (ImageView) itemView.findViewById(R.id.iv_coin);
            firstView = itemView.findViewById(R.id.view_first);
            endView = itemView.findViewById(R.id.view_end);
            rightView = itemView.findViewById(R.id.view_right);
            completeIcon = (ImageView) itemView.findViewById(R.id.iv_complete_icon);
        }
    }
}
