package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The map script engine. Each map n has a script /map/s<n>.dat, loaded with the map, which holds
 * the map's events: placing the hero, people to talk to, pickups, shops, battles, map changes.
 *
 * Format: UTF-8 text, one statement per line. Blank lines and lines starting with '#' are skipped.
 * A line "on enter", "on act" or "on step" starts an event; the lines below it, up to the next
 * "on" line, are its conditions and commands, run top to bottom. A condition starts with '?';
 * when it is false the rest of that event is skipped. Events run in file order, so an event may
 * test what an earlier one set in the same pass.
 *   on enter  the map is ready (runEnterEvents 0): after a map load, and again after every battle.
 *   on act    the hero pressed fire (runEvents 1), facing a talkable unit or an empty cell.
 *   on step   the hero has just finished a step onto a cell (runEvents 2 while screen.busy).
 * Arguments are integers separated by spaces, and booleans are 0 or 1. A trailing text argument
 * (written T below) is the rest of the line; "choose" takes two, separated by '|'. Grid cells are
 * (x, y) = (column, row); directions are 0 up, 1 down, 2 left, 3 right.
 *
 * Conditions (GameScreen2 method):
 *   ?at x y id         isUnitAt          unit id stands on (x, y) right after the hero's step
 *   ?talk id           actOnUnit         fire was pressed at NPC id, who turns to the hero
 *   ?target id         selectTarget      fire was pressed at NPC id (no turn)
 *   ?near id mark      isAdjacentTo      unit id is within one cell of the idle hero; with
 *                      mark 0, foe does not place that id again until the map changes
 *   ?ask T             showMessage       yes/no question answered yes
 *   ?state i v         stateEquals       flag i == v
 *   ?below i v         isStateBelow      flag i < v
 *   ?above i v         isStateAbove      flag i > v
 *   ?party id          containsId        hero id is in the party
 *   ?size n            hasPartySize      party size >= n
 *   ?hp id n           isHpAtMost        unit id has hp <= n (n < 0: <= -n percent)
 *   ?facing id dir     isFacing          unit id faces dir
 *   ?count i n         hasEnough         itemCounts[i] >= n (i 0 = money)
 *   ?pay i n           spend             takes n from itemCounts[i] when there is enough
 *   ?equipped row id   hasItem           equipment row holds item id
 *   ?gate code         canAdvance        the paid gate (code 10) lets the player on
 *   ?skill id s        unitHasSkill      unit id has skill s
 *   ?quest id          killCountReached  the kill count of monster type id (started by effect)
 *                      has reached its target
 *   ?tally id n        hasCost           monster type id, kept by tally, was last killed in
 *                      a battle of 1..n rounds
 *   ?rescue id new T   runBattleSequence the rescue game on unit id is won; then unit new,
 *                      named T, stands in its place
 * Commands:
 *   place id x y       applyUnitOrder    puts unit id on (x, y); for the hero (0) the view follows
 *   face id dir        setActorState     turns unit id
 *   pose id n m k      animateActor      plays r<sprite>_n once on unit id (m 1: m<k>_n)
 *   title T            setHint           the map's title
 *   music n loop       playMusic         plays /n.mid (loop -1 = forever)
 *   say id kind T      showDialog        dialog of unit id (portrait bqr<id>_<kind> when its
 *                      tier is >= 0; the hero on map 12 uses bqr4)
 *   note T             showConfirmText   message box
 *   text T             showNarration     paged narration (showText)
 *   banner T           scrollMessage     text scrolling through a band
 *   choose i base T|A#B showChoiceDialog  flag i = base + 1 + the option picked; T is the help
 *   npc id sprite x y dir wander tier T  addSkillUnit  map unit r<sprite> named T; tier -2
 *                      makes it talkable (team 1, no portrait), otherwise team 2
 *   foe id sprite x y dir wander tier T  addTarget     team-2 unit, unless ?near marked it
 *   ally id sprite x y dir tier T        addUnit       unit on the hero's team
 *   follow id          addUnitById       unit id follows the hero
 *   clear id           clearUnit         removes unit id from the map
 *   rename id T        setUnitName
 *   done               endAction         ends a talk: the NPC turns back
 *   goto map x y dir   startBattle       changes to map, hero on (x, y) facing dir; this ends
 *                      the event, as the new map's script replaces this one
 *   battle id          startBattle       starts battle id of /w.dat (-1: a random encounter slot)
 *   encounter slot id  setEncounter      encounter slot 0..9 starts battle id
 *   stock id           addShopItem       adds item id to the next shop
 *   shop               openShop          opens the shop with the stocked items
 *   pickup x y flag type n  pickUp  fire at (x, y) gives n gold (type 0) or n of item
 *                      type, once for flag 1 or 2; flag 1 also turns the cell into the opened tile
 *   join idx T         addHero           hero idx joins the party, message T
 *   leave id           removeUnit        hero id leaves the party
 *   gold n             changeSupplies    money += n (-999 halves it)
 *   addhp id n         addHeroHp         hero id's hp += n
 *   addmp id n         addHeroMp         hero id's mp += n
 *   exp type n         onUnitCommand     type 125 shares n points (a menu picks the hero in a
 *                      party); otherwise hero type gets n (changeExp: pointsValue, not EXP)
 *   levelup id n       levelUpUnit       unit id gains n levels
 *   learn id skill op  changeSkill       op 1 adds, -1 removes the skill
 *   effect on id       updateEffect      adds (1) or removes (0) effect id of /mi.dat; a row
 *                      whose [3] is a monster type and [4] a number starts (or drops) a kill count
 *   tally on id        updateTally       adds or removes the round tally of monster type id
 *   set i v            setState          flag i = v
 *   flag i v           setFlag           flag i = v (121 = 1 doubles drops)
 *   block x y open     setMapFlag        marks the cell open (1) or blocked (0)
 *   money i base n     checkMoney        flag i = base + 2 when money >= n, else base + 1
 *   random i max       rollRandom        flag i = 1..max
 *   walk id x y dir step  queueMove      queues unit id's walk to (x, y), ending facing dir
 *   go                 processTurns      runs the queued walks
 *   slide id pan dir n face  slideUnit   walks unit id up to n cells in dir (pan 1: the view
 *                      follows), facing face meanwhile
 *   path id pan x y face  walkUnitTo  walks unit id to (x, y)
 *   move id pan dir n size  moveActor    moves unit id n cells in dir, size pixels a frame
 *   anim x y n frame times keep T  playAnimation  plays sprite T<n>_<frame> (T ef, r or m)
 *                      times over (x, y); keep 0 pauses the unit on (x, y) meanwhile
 *   flash mode n       flashScreen       0 shake, 1 white, 2 red
 *   camera x y speed   centerCamera      moves the view to (x, y) (speed 0 at once)
 *   bars               renderPanel       opens the film bars
 *   nobars             renderPanelFull   closes them
 *   save               sendMenuCommand   opens the save menu
 *   endbattle          endBattle         ends a battle (resetMap); no event runs in a battle,
 *                      and on the map resetMap fails on the battle's null carriedItems
 * The number of npc/foe/ally lines in "on enter" events is the loading bar's totalSteps; each one
 * run counts a doneStep, and the bar ends with the enter events. Put blocking commands (dialogs)
 * after those lines.
 */
final class MapScript {
    static int[] totalSteps = new int[1];
    static int[] doneSteps = new int[1];
    private static final String[] TRIGGERS = {"on enter", "on act", "on step"};
    private static GameScreen2 screen;
    // events[i][0] is the trigger line, the rest are its conditions and commands.
    private static String[][] events;
    private static String line;
    private static int[] starts = new int[16];

    static void load(String path, GameScreen2 host) {
        screen = host;
        events = null;
        totalSteps[0] = 0;
        doneSteps[0] = 0;
        try {
            InputStream in = host.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                out.write(c);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            Vector list = new Vector();
            Vector event = null;
            for (int start = 0, end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                String s = text.substring(start, end).trim();
                if (s.length() == 0 || s.charAt(0) == '#') {
                    continue;
                }
                if (s.startsWith("on ")) {
                    list.addElement(event = new Vector());
                }
                if (event != null) {
                    event.addElement(s);
                    if (event.elementAt(0).equals(TRIGGERS[0])
                            && (s.startsWith("npc ") || s.startsWith("foe ") || s.startsWith("ally "))) {
                        totalSteps[0]++;
                    }
                }
            }
            String[][] loaded = new String[list.size()][];
            for (int i = 0; i < loaded.length; i++) {
                event = (Vector) list.elementAt(i);
                event.copyInto(loaded[i] = new String[event.size()]);
            }
            events = loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void reset() {
        events = null;
        screen = null;
        totalSteps[0] = 0;
        doneSteps[0] = 0;
    }

    static void runEnterEvents(byte trigger) {
        // A step taken before the map was (re)entered, e.g. in a battle, fires no step event.
        screen.busy = false;
        run(trigger);
        // Ends the map's loading bar, also when some enter events were skipped.
        doneSteps[0] = totalSteps[0];
    }

    static void runEvents(byte trigger) {
        if (events == null) {
            return;
        }
        // busy is set by the hero's step; step events run once per step.
        if (trigger == 2 && !screen.busy) {
            return;
        }
        run(trigger);
        if (trigger == 2) {
            screen.busy = false;
        }
    }

    private static void run(int trigger) {
        String[][] list = events;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i][0].equals(TRIGGERS[trigger])) {
                // A map change inside the event loads another script, which ends this one.
                for (int j = 1; j < list[i].length && exec(list[i][j]) && events == list; j++) {
                }
            }
            if (events != list) {
                return;
            }
        }
    }

    private static boolean exec(String s) {
        GameScreen2 g = screen;
        int count = 0;
        line = s;
        for (int i = 0; i < s.length() && count < starts.length; i++) {
            if (s.charAt(i) != ' ' && (i == 0 || s.charAt(i - 1) == ' ')) {
                starts[count++] = i;
            }
        }
        String op = word(0);
        if (op.charAt(0) == '?') {
            if (op.equals("?at")) return g.isUnitAt(b(1), b(2), n(3));
            if (op.equals("?talk")) return GameScreen2.actOnUnit(b(1));
            if (op.equals("?target")) return g.selectTarget(b(1));
            if (op.equals("?near")) return g.isAdjacentTo(b(1), b(2));
            if (op.equals("?ask")) return g.showMessage(text(1));
            if (op.equals("?state")) return g.stateEquals(b(1), b(2));
            if (op.equals("?below")) return g.isStateBelow(b(1), b(2));
            if (op.equals("?above")) return g.isStateAbove(b(1), b(2));
            if (op.equals("?party")) return g.containsId(b(1));
            if (op.equals("?size")) return g.hasPartySize(b(1));
            if (op.equals("?hp")) return GameScreen2.isHpAtMost(b(1), b(2));
            if (op.equals("?facing")) return GameScreen2.isFacing(b(1), b(2));
            if (op.equals("?count")) return g.hasEnough(b(1), b(2));
            if (op.equals("?pay")) return g.spend(b(1), b(2));
            if (op.equals("?equipped")) return g.hasItem(b(1), b(2));
            if (op.equals("?gate")) return g.canAdvance(b(1));
            if (op.equals("?skill")) return GameScreen2.unitHasSkill(b(1), b(2));
            if (op.equals("?quest")) return g.killCountReached(b(1));
            if (op.equals("?tally")) return g.hasCost(b(1), b(2));
            if (op.equals("?rescue")) return g.runBattleSequence(n(1), n(2), text(3));
            System.out.println("MapScript: unknown " + s);
            return false;
        } else if (op.equals("place")) {
            GameScreen2.applyUnitOrder(b(1), b(2), b(3));
            if (n(1) == 0) {
                TileMap.centerOn(GameScreen2.heroes[0]);
            }
        } else if (op.equals("face")) GameScreen2.setActorState(b(1), b(2));
        else if (op.equals("pose")) GameScreen2.animateActor(b(1), b(2), n(3) != 0, b(4));
        else if (op.equals("title")) g.setHint(text(1));
        else if (op.equals("music")) GameScreen2.playMusic(b(1), b(2));
        else if (op.equals("say")) g.showDialog(n(1), text(3), b(2));
        else if (op.equals("note")) g.showConfirmText(text(1));
        else if (op.equals("text")) g.showNarration(text(1));
        else if (op.equals("banner")) g.scrollMessage(text(1));
        else if (op.equals("choose")) {
            String t = text(3);
            g.showChoiceDialog(b(1), b(2), t.substring(0, t.indexOf('|')), t.substring(t.indexOf('|') + 1));
        } else if (op.equals("npc")) {
            g.addSkillUnit(text(8), n(1), b(2), b(3), b(4), b(5), n(6) != 0, b(7));
            doneSteps[0]++;
        } else if (op.equals("foe")) {
            g.addTarget(text(8), n(1), b(2), b(3), b(4), b(5), n(6) != 0, b(7));
            doneSteps[0]++;
        } else if (op.equals("ally")) {
            GameScreen2.addUnit(text(7), n(1), b(2), b(3), b(4), b(5), b(6));
            doneSteps[0]++;
        } else if (op.equals("follow")) g.addUnitById(n(1));
        else if (op.equals("clear")) GameScreen2.clearUnit(b(1));
        else if (op.equals("rename")) GameScreen2.setUnitName(b(1), text(2));
        else if (op.equals("done")) g.endAction();
        else if (op.equals("goto")) g.startBattle(b(1), n(2), n(3), b(4));
        else if (op.equals("battle")) g.startBattle((short) n(1));
        else if (op.equals("encounter")) g.setEncounter(b(1), b(2));
        else if (op.equals("stock")) g.addShopItem(b(1));
        else if (op.equals("shop")) g.openShop();
        else if (op.equals("pickup")) g.pickUp(b(1), b(2), b(3), b(4), (short) n(5));
        else if (op.equals("join")) g.addHero(text(2), b(1));
        else if (op.equals("leave")) g.removeUnit(b(1));
        else if (op.equals("gold")) g.changeSupplies(n(1));
        else if (op.equals("addhp")) g.addHeroHp(b(1), (short) n(2));
        else if (op.equals("addmp")) g.addHeroMp(b(1), (short) n(2));
        else if (op.equals("exp")) g.onUnitCommand(b(1), b(2));
        else if (op.equals("levelup")) g.levelUpUnit(b(1), b(2));
        else if (op.equals("learn")) g.changeSkill(b(1), b(2), b(3));
        else if (op.equals("effect")) g.updateEffect(n(1) != 0, b(2));
        else if (op.equals("tally")) g.updateTally(n(1) != 0, b(2));
        else if (op.equals("set")) g.setState(b(1), b(2));
        else if (op.equals("flag")) g.setFlag(b(1), b(2));
        else if (op.equals("block")) g.setMapFlag(n(3) != 0, b(1), b(2));
        else if (op.equals("money")) g.checkMoney((short) n(3), b(1), b(2));
        else if (op.equals("random")) g.rollRandom(b(1), b(2));
        else if (op.equals("walk")) g.queueMove(b(1), b(2), b(3), b(4), b(5));
        else if (op.equals("go")) g.processTurns();
        else if (op.equals("slide")) g.slideUnit(b(1), n(2) != 0, b(3), b(4), b(5));
        else if (op.equals("path")) g.walkUnitTo(b(1), n(2) != 0, b(3), b(4), b(5));
        else if (op.equals("move")) g.moveActor(b(1), n(2) != 0, b(3), b(4), b(5));
        else if (op.equals("anim")) g.playAnimation(b(1), b(2), b(3), b(4), b(5), text(7), n(6) != 0);
        else if (op.equals("flash")) g.flashScreen(b(1), b(2));
        else if (op.equals("camera")) g.centerCamera(b(1), b(2), b(3));
        else if (op.equals("bars")) g.renderPanel();
        else if (op.equals("nobars")) g.renderPanelFull();
        else if (op.equals("save")) g.sendMenuCommand();
        else if (op.equals("endbattle")) g.endBattle();
        else System.out.println("MapScript: unknown " + s);
        return true;
    }

    private static String word(int i) {
        int end = line.indexOf(' ', starts[i]);
        return end < 0 ? line.substring(starts[i]) : line.substring(starts[i], end);
    }

    private static int n(int i) {
        return Integer.parseInt(word(i));
    }

    private static byte b(int i) {
        return (byte) n(i);
    }

    private static String text(int i) {
        return line.substring(starts[i]);
    }
}
