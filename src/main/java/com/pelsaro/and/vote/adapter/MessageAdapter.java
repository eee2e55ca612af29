/*
 * Builds a RecyclerView message list that always ends in one extra footer row showing the
 * load-more state. getItemCount adds one to the data size, getItemViewType marks the last position
 * as the footer, and the create and bind methods branch on that type. Binding a message fills its
 * texts and red dot, and clicking it opens MessageActivity. An unread message is also marked read
 * in the shared list. AddHeaderItem, AddFooterItem and setLoadState change state and then redraw
 * the whole list.
 */
package com.pelsaro.and.vote.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.index.MessageActivity;
import com.pelsaro.and.vote.bean.MessageInfo;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 上下文对象
     */
    private Context context;
    /**
     * 数据源
     */
    private ArrayList<MessageInfo> mDatas;
    /**
     * Item类型 普通item(view)
     */
    private final int ITEM_TYPE = 0;
    /**
     * Item类型 底部FootView(FootView)
     */
    private final int FOOTER_TYPPE = 1;

    /**
     * Values for setLoadState; the footer binding maps each to its views, and any other value
     * leaves the footer views as they were last bound.
     */
    public static final int LOADING = 0; // 正在加载
    public static final int LOAD_FINISH = 1; // 可以进行下一次加载
    public static final int LOAD_END = 2; // 数据全部加载完毕

    /**
     * 初始为下一次加载，没显示任何信息
     */
    private int loadState = LOAD_FINISH;

    /**
     * Keeps the caller's list itself, so AddHeaderItem and AddFooterItem also change the caller's
     * list.
     */
    public MessageAdapter(Context context, ArrayList<MessageInfo> list) {
        super();
        this.context = context;
        mDatas = list;
    }

    /*
       创建ViewHolder
        */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only ever returns these two types.
        if (viewType == FOOTER_TYPPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagefooter, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 处理一般Item
        if (holder instanceof ItemViewHolder) {
            // Safe to index because the footer takes the last position, so here position <
            // mDatas.size().
            final MessageInfo messageInfo = mDatas.get(position);
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.title.setText(messageInfo.getmTitle());
            itemViewHolder.content.setText(messageInfo.getmContent());
            itemViewHolder.time.setText(messageInfo.getmTime());
            // 是否显示提示点
            final boolean isRead = messageInfo.getIsRead().equals("1"); // 1-已读
            // Both branches set visibility because holders are recycled; a holder reused from a
            // read row must show the dot again.
            if (isRead) {
                itemViewHolder.redPoint.setVisibility(View.GONE);
            } else if (!isRead) {
                itemViewHolder.redPoint.setVisibility(View.VISIBLE);
            }

            itemViewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("title", messageInfo.getmTitle());
                    intent.putExtra("content", messageInfo.getmContent());
                    intent.putExtra("time", messageInfo.getmTime());
                    // mId and umengId are sent only for unread messages, which are then marked
                    // read in messageInfo too, so a rebind keeps the dot hidden.
                    if(!isRead){
                        intent.putExtra("mId",messageInfo.getmId());
                        intent.putExtra("umengId",messageInfo.getUmengId());
                        itemViewHolder.redPoint.setVisibility(View.GONE);
                        messageInfo.setIsRead("1");
                    }
                    context.startActivity(intent);
                }
            });
        }
        // 处理FootView
        else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footViewHolder = (FooterViewHolder) holder;
            // LOAD_FINISH uses INVISIBLE, which keeps the footer's space, while LOAD_END hides the
            // spinner and message with GONE and shows tvBottom.
            switch (loadState) {
                case LOADING: // 正在加载
                    footViewHolder.mProgressBar.setVisibility(View.VISIBLE);
                    footViewHolder.tvMsg.setVisibility(View.VISIBLE);
                    footViewHolder.tvBottom.setVisibility(View.GONE);
                    break;

                case LOAD_FINISH: // 下一次加载
                    footViewHolder.mProgressBar.setVisibility(View.INVISIBLE);
                    footViewHolder.tvMsg.setVisibility(View.INVISIBLE);
                    footViewHolder.tvBottom.setVisibility(View.GONE);
                    break;

                case LOAD_END: // 加载完毕
                    footViewHolder.mProgressBar.setVisibility(View.GONE);
                    footViewHolder.tvMsg.setVisibility(View.GONE);
                    footViewHolder.tvBottom.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the footer, so an empty list still shows one row.
        return mDatas.size() + 1;
    }

    @Override
    public int getItemViewType(int positon) {
        // 最后一个item设置为footerView
        if (positon + 1 == getItemCount()) {
            return FOOTER_TYPPE;
        } else {
            return ITEM_TYPE;
        }
    }

    /**
     * 在列表头部添加数据
     */
    public void AddHeaderItem(ArrayList<MessageInfo> items) {
        // A full redraw is needed because every existing row shifts down by items.size().
        mDatas.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * 在列表尾部添加数据
     */
    public void AddFooterItem(ArrayList<MessageInfo> items) {
        mDatas.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * 设置上拉加载状态
     *
     * @param loadState 0.正在加载 1.显示加载更多 2.显示没有更多数据
     */
    public void setLoadState(int loadState) {
        // Redraws everything so the footer, the last row, is bound again with the new state.
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        TextView title;
        TextView content;
        TextView time;
        View redPoint;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The root view of item_message is cast directly, so that layout's root must be a
            // RelativeLayout or this cast throws.
            relativeLayout = (RelativeLayout) itemView;
            title = (TextView) itemView.findViewById(R.id.message_title);
            content = (TextView) itemView.findViewById(R.id.message_content);
            time = (TextView) itemView.findViewById(R.id.message_time);
            redPoint = itemView.findViewById(R.id.message_redpoint);
        }
    }

    /**
     * 上拉加载更多
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;
        TextView tvMsg;
        TextView tvBottom;

        public FooterViewHolder(View itemView) {
            super(itemView);
            // These ids come from item_messagefooter; the bind step toggles exactly these three
            // views.
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            tvMsg = (TextView) itemView.findViewById(R.id.tvMsg);
            tvBottom = (TextView) itemView.findViewById(R.id.tvBottom);
        }
    }
}
