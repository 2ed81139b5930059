/*
 * Binds a list of topic names to RecyclerView rows: each row inflates topics_layout through the
 * given activity and shows one entry in its topics text view.
 */
package comments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

public class TopicsAdapter extends RecyclerView.Adapter {

    ProfileDetailActivity activity;
    /**
     * Raw list stored by reference; each element must be a CharSequence, because bindTopic casts
     * it.
     */
    ArrayList topics;

    public TopicsAdapter(ProfileDetailActivity activity, ArrayList topics) {
        this.activity = activity;
        this.topics = topics;
    }

    public void bindTopic(final TopicViewHolder viewHolder, final int i) {
        viewHolder.topicText.setText((CharSequence)topics.get(i));
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Not attached here; RecyclerView adds the row itself, while parent still supplies the
        // layout params.
        View commentView = inflater.inflate(R.layout.topics_layout, parent, false);

        return new TopicViewHolder(commentView);
    }

    @Override
    public int getItemCount() {
        // Follows the stored list, so later changes to it appear only after a notify call.
        return topics.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindTopic((TopicViewHolder)viewHolder, i);
    }

    /**
     * Looks up the text view once per row, so binding does not search the layout again.
     */
    public class TopicViewHolder extends RecyclerView.ViewHolder
    {
        TextView topicText;
        public TopicViewHolder(View topicView) {
            super(topicView);
            topicText = topicView.findViewById(R.id.topics);
        }

    }
}
