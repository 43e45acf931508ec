/*
 * ProblemAdapter pairs the two string arrays by index. Each question is a group with exactly one
 * child, its answer. The fragment only builds the adapter from resources and sets the title.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;

/**
 * 常见问题: the questions of R.array.problem_questions, each opening its answer in R.array.problem_answers.
 */
public class ProblemFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_problem, null);
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.wb_problem);
        // The answers array needs at least as many entries as the questions array; a group past
        // the end of answers throws ArrayIndexOutOfBoundsException when it is opened.
        listView.setAdapter(new ProblemAdapter(inflater, getResources().getStringArray(R.array.problem_questions),
                getResources().getStringArray(R.array.problem_answers)));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.settings_problem);
    }

    /**
     * Static, so it holds only the inflater and the two arrays passed in, with no reference back
     * to the fragment.
     */
    private static class ProblemAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;
        private final String[] questions, answers;

        ProblemAdapter(LayoutInflater inflater, String[] questions, String[] answers) {
            this.inflater = inflater;
            this.questions = questions;
            this.answers = answers;
        }

        @Override
        public int getGroupCount() {
            return questions.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Exactly one child per group: the answer at the same index.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return questions[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition can only be 0, so the answer is chosen by the group alone.
            return answers[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Always 0, which is still unique inside a group; ids only have to differ among one
            // group's children.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids hold because the arrays never change after construction.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with attachToRoot false, because the ExpandableListView adds the row
                // itself.
                convertView = inflater.inflate(R.layout.problem_group_layout, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.group_title)).setText(questions[groupPosition]);
            ((TextView) convertView.findViewById(R.id.group_state)).setText(isExpanded ? "▲" : "▼");
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.problem_list_item_child, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.child_text)).setText(answers[groupPosition]);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers are display only; tapping one does nothing.
            return false;
        }
    }
}
