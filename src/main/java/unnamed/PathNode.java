package unnamed;

/**
 * Node of TileMap's A* search. cost is the step cost from the start, heuristic the estimate to
 * the goal; total (cost + heuristic) is what TileMap.cheapestNode compares.
 */
final class PathNode {

    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    PathNode parent;

    PathNode(int x, int y, int cost, int heuristic) {
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.heuristic = heuristic;
        this.total = cost + heuristic;
    }
}
