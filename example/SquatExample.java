import com.midalio.commonutils.CommonUtils.ActionSquat;

/** Judges each squat of a recording against the model in a folder: SquatExample <folder>/ <recording> */
public class SquatExample {
	public static void main(String[] args) {
		if (!ActionSquat.init(args[0])) {
			System.err.println("init failed: no model_squat.txt in " + args[0]);
			System.exit(1);
		}
		ActionSquat squat = new ActionSquat();
		if (!squat.loadFile(args[1])) {
			System.err.println("loadFile failed: " + args[1]);
			System.exit(1);
		}
		squat.analyze();
		for (int i = 0; i < squat.getActionsCount(); i++) {
			ActionSquat.AnalysisResult r = squat.getAnalysisResult(i);
			System.out.printf("action %d: md_calf=%.4f md_thigh=%.4f valid=%b standard=%b%n",
					i, r.md_calf, r.md_thigh, r.bValid, squat.isActionStandard(i));
		}
	}
}
