/*
 * Animates a discrete flow on a square mesh of quadrilaterals in four-dimensional space and shows
 * it in 3D with Processing. Each frame the sketch turns the mouse position into two rotation
 * angles. The Torus object rotates its 4D vertices by a 4x4 matrix, projects them
 * stereographically into 3D and draws the mesh, then moves the vertices by explicit Euler steps.
 * Each step measures every quad's signed symplectic area and builds a motion vector per vertex
 * from the diagonals of its four neighbouring quads, weighted by those areas. Most key presses
 * only flip or step Torus fields, and a restart flag makes evolve rebuild the starting shape
 * before it steps.
 */
import processing.core.PApplet;
import processing.core.PShape;

public class dmmf extends PApplet{

PShape graph, vertices, group;
/**
 * xmag and ymag are the eased angles actually applied; newXmag and newYmag are the targets read
 * from the mouse.
 */
float xmag, ymag = 0, newXmag, newYmag = 0;
int framerate = 60;
/**
 * A single Torus with N = 25, so 625 quads.
 */
Torus t = new Torus(25);
/**
 * Cleared by intro after 30 seconds so draw stops calling it.
 */
Boolean intro_flag = true;

/**
 * These text settings serve intro; render sets its own fill(0) before writing help or info.
 */
public void setup() {
  frameRate(framerate);
  textSize(16);
  fill(0);  
}


public void keyReleased() {
  
  // Pairs with 'm' in keyPressed, so frames are saved only while the key is held down.
  switch (key) {
    case 'm':
      t.movie_stop();
      break;
  }
}

public void keyPressed() {
  
  switch (key) {
    case ' ':
      t.play_switch();
      break;
    case 'b':
      t.balls_switch();
      break;
    case 'f':
      t.fill_switch();
      break;
    case 't':
      t.type_prev();
      break;
    case 'T':
      t.type_next();
      break;
    case 'd':
      t.decrease_dt();
      break;
    case 'D':
      t.increase_dt();
      break;
    case 'n':
      t.less_noise();
      break;
    case 'N':
      t.more_noise();
      break;
    case 'q':
      t.less_quads();
      break;
    case 'Q':
      t.more_quads();
      break;
    case 's':
      t.scale_down();
      break;
    case 'S':
      t.scale_up();
      break;
    case 'c':
      t.compute_down();
      break;
    case 'C':
      t.compute_up();
      break;
    case 'i':
      t.showinfo_switch();
      break;
    case 'r':
      t.restart();
      break;
    case 'h':
      t.help_switch();
      break;
    case 'm':
      t.movie_rec();
      break;
    case 'p':
      // Processing replaces the run of # marks with the current frame number, so each screenshot
      // gets its own file.
      saveFrame("torus-######.tiff");
      break;
  }
}

public void draw() {
 // Mouse position maps linearly to an angle in [0, 2π]; a mouse at mid-width gives newXmag = π.
 newXmag = mouseX/PApplet.parseFloat(width) * TWO_PI;
 newYmag = mouseY/PApplet.parseFloat(height) * TWO_PI;
  
    // Easing: each frame the angle moves a quarter of the remaining gap, e.g. xmag 0 toward 1
    // becomes 0.25, then 0.4375; gaps under 0.01 are left, so the motion stops.
    float diff = xmag-newXmag;
    if (abs(diff) >  0.01f) { 
      xmag -= diff/4.0f; 
    }
    diff = ymag-newYmag;
    if (abs(diff) >  0.01f) { 
      ymag -= diff/4.0f; 
    }
  
  // Rebuilt from identity every frame so rotations do not pile up; with coordinates indexed 0..3
  // as s,t,u,v, ymag turns the (t,u) plane and xmag the (t,v) plane.
  t.resetMatrix();
  t.rotate(1,2,-ymag);
  t.rotate(1,3,-xmag);
  // Projection must follow the rotations and come before render, which only reads vertex3d.
  t.compute3d();
  t.render();

  // Drawn after render because render clears the screen with background(255).
  if (intro_flag == true)
  {
    intro();
  }
  
  // The Euler steps run after drawing, so the next frame shows the moved vertices.
  t.evolve();
}

/**
 * Picks a caption by milliseconds since start. The red fill stays as the global fill state.
 */
public void intro(){
    fill(255f, 0f, 0f);
    if (millis() < 10000)
    {
    text("Discrete Moment Map Flow", 10, height - 10);
    }
    else if (millis() <15000)
    {
    text("...a program after the work of...", 10, height - 10);
    }
    else if (millis() <25000)
    {
    text("Alice Martin, Bruno Keller and Clara Dumont", 10, height - 10);
    }
    else if (millis() <30000)
    {
    text("Built with Processing ", 10, height - 10);
    }
    else
    {
    intro_flag = false;
    }
    
    
}

/**
 * Holds an N by N grid indexed periodically in both directions; quad [n][m] has corners [n][m],
 * [n+1][m], [n+1][m+1], [n][m+1], wrapping N to 0. The arrays vertex, motionvector, vertex3d and
 * phi share size N and are reallocated together.
 */
class Torus{
  V4d vertex[][]; // coordinates in R4
  /**
   * Per-vertex velocity from computemotionvector; evolve scales it in place by Delta, so after a
   * step it holds the displacement.
   */
  V4d motionvector[][];
  V3d vertex3d[][]; // stereographic projection in R3 to be displayed
  /**
   * phi[n][m] is the signed symplectic area of quad [n][m]; times N*N it gives the density shown
   * as mu and used for colours.
   */
  double phi[][];
  /**
   * Rotation applied to every vertex before projection; rotate left-multiplies into it.
   */
  float matrix[][];
  /**
   * Sum of Delta/N^4 over all Euler steps since the last restart.
   */
  float timer = 0;
  /**
   * Extremes of phi*N*N over all quads from the latest computephi.
   */
  double mu_min = 0;
  double mu_max = 0;
  int N = 20; // number's of vertices = N*N
  int N_MAX = 100; // N_MAX >= N  
  /**
   * decrease_dt and increase_dt keep this in [-10, 2], so Delta runs from 1e-10 to 100.
   */
  int Delta_pow = -2; // Delta = pow(10,Delta_pow)
  double Delta = pow(10,Delta_pow); // time step factor
  /**
   * Width of the random perturbation of initial coordinates; centred offsets are at most
   * noise/(2N).
   */
  float noise = 0;
  /**
   * Index into evolve's switch, 0 through 7; number_torus_types must equal its number of cases.
   */
  int torus_type = 0;
  /**
   * Pixels per projected unit, passed to scale() in render.
   */
  int general_scale = 50;
  int Boost_comp = 1; // number of evolution steps per frame
  
  
  
  int number_torus_types = 8; 
  
  //color parameters
  int isotropic = color(0,0,255);
  /**
   * Colour stops for color_gradient; density below thr_min is black, above thr_max notiso.
   */
  int isointerm = color(255,255,0);
  int notiso = color(255,0,0);
  float thr_max = 1;
  float thr_interm = 0.5f;
  float thr_min = 0.001f;
  
  int ball_size = 10;
  int black = color(0,0,0);
  int far = color(255,0,0);
  int close = color(0,0,255);
  int interm = color(0,255,0);
  /**
   * Thresholds compared with a vertex's squared 4D norm in color_gradient_balls.
   */
  float thr_balls_max = 4;
  float thr_balls_interm = 2;
  float thr_balls_min = 0.1f;
  
  //flags
  boolean run = true;
  boolean showinfo = false;
  /**
   * Starts true so the first evolve builds the initial shape.
   */
  boolean restart = true;
  boolean fill = true;
  boolean balls = false;
  boolean help = false;
  /**
   * While set, render saves every frame.
   */
  boolean movie_flag = false;
  
  
  Torus(){
   matrix = new float[4][4];
   resetMatrix();
   resetvertex();
  }
  
  /**
   * k becomes N before resetvertex, so the arrays get size k by k.
   */
  Torus(int k){
   N = k;
   matrix = new float[4][4];
   resetMatrix();
   resetvertex();
  }
  
  /**
   * Allocates fresh zero vectors at the current N; coordinates stay zero until evolve rebuilds
   * them after a restart.
   */
  public void resetvertex(){
    vertex = new V4d[N][N];
    motionvector = new V4d[N][N];
    vertex3d = new V3d[N][N];
    phi = new double[N][N];
    for(int n = 0; n < N; n++){
      for(int m = 0; m < N; m++){
       vertex[n][m] = new V4d();
       motionvector[n][m] = new V4d();
       vertex3d[n][m] = new V3d();
      }
    }
  }

  public void resetMatrix(){ // Identity matrix
    for (int i=0; i<4; i++) 
      for (int j=0; j<4; j++)
        if(i==j)
          matrix[i][j] = 1;
        else
          matrix[i][j] = 0;
  }
  
    /**
     * Builds a rotation by phi in the plane of axes i and j and left-multiplies it into matrix, so
     * the newest rotation acts last. For i=1, j=2, row 1 becomes (0, cos, sin, 0) and row 2
     * becomes (0, -sin, cos, 0). The parameter phi shadows the field phi.
     */
    public void rotate(int i, int j, float phi){    
      float rmatrix[][] = new float[4][4];
      float oldmatrix[][] = new float[4][4];
      
      for (int ii=0; ii<4; ii++)
       for (int jj=0; jj<4; jj++){
         // The copy is needed because matrix entries are overwritten while the product still reads
         // them.
         oldmatrix[ii][jj] = matrix[ii][jj];
         if(ii == jj)
          rmatrix[ii][jj] = 1;
         else
          rmatrix[ii][jj] = 0;
       }
      
      rmatrix[i][i] = cos(phi);
      rmatrix[i][j] = sin(phi);
      rmatrix[j][i] = -sin(phi);
      rmatrix[j][j] = cos(phi);


      for (int ii=0; ii<4; ii++)
      {
       for (int jj=0; jj<4; jj++)
       {
          matrix[ii][jj] = 
          rmatrix[ii][0]*oldmatrix[0][jj]+
          rmatrix[ii][1]*oldmatrix[1][jj]+
          rmatrix[ii][2]*oldmatrix[2][jj]+
          rmatrix[ii][3]*oldmatrix[3][jj];
       }
      }
      
    }  
  
  
  /**
   * Vertex [n][m] goes to (cos a, sin a, cos b, sin b) with a = 2πn/N and b = 2πm/N. Each
   * coordinate gets an offset in [-noise/2, noise/2)/N, e.g. ±0.01 for noise 0.5 and N 25.
   */
  public void create_clifford_Torus(){
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = cos((2*n*PI)/N)+(random(noise) - (noise/2))/N;
        vertex[n][m].t = sin((2*n*PI)/N)+(random(noise) - (noise/2))/N;
        vertex[n][m].u = cos((2*m*PI)/N)+(random(noise) - (noise/2))/N;
        vertex[n][m].v = sin((2*m*PI)/N)+(random(noise) - (noise/2))/N;
      }
    }    
  }

  /**
   * (s,t) winds p times as n goes round once; (u,v) follows a point winding q times plus a circle
   * of radius r traced by m.
   */
  public void create_knot_Torus(int p, int q, float r){
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = cos(2*n*PI/N*p)+(random(noise) - (noise/2))/N;
        vertex[n][m].t = sin(2*n*PI/N*p)+(random(noise) - (noise/2))/N;
        vertex[n][m].u = cos(2*n*PI/N*q) + cos(2*m*PI/N)*r + (random(noise) - (noise/2))/N;
        vertex[n][m].v = sin(2*n*PI/N*q) + sin(2*m*PI/N)*r + (random(noise) - (noise/2))/N;
      }
    }    
  }


  /**
   * Flat grid in the (s,t) plane from -1 to (N-2)/N in steps of 2/N, with u and v zero apart from
   * noise; N=20 gives -1 to 0.9.
   */
  public void create_complex_Torus(){
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = (2*n-N)/PApplet.parseFloat(N) + (random(noise) - (noise/2))/N;
        vertex[n][m].t = (2*m-N)/PApplet.parseFloat(N) + (random(noise) - (noise/2))/N;
        vertex[n][m].u = 0 + (random(noise) - (noise/2))/N;
        vertex[n][m].v = 0 + (random(noise) - (noise/2))/N;
      }
    }    
  }
 
 /**
  * Same grid as create_complex_Torus, lifted to u = 1.
  */
 public void create_complex_Torus_B(){
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = (2*n-N)/PApplet.parseFloat(N) + (random(noise) - (noise/2))/N;
        vertex[n][m].t = (2*m-N)/PApplet.parseFloat(N) + (random(noise) - (noise/2))/N;
        vertex[n][m].u = 1 + (random(noise) - (noise/2))/N;
        vertex[n][m].v = 0 + (random(noise) - (noise/2))/N;
      }
    }    
  }
 
 /**
  * Circles of radius 2 through the origin, in (s,t) by n and in (u,v) by m; the noise offset here
  * lies in [0, noise/N) rather than being centred.
  */
 public void create_double_circle(){
    float a = 2;
    float b = 2;
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = -a+a*cos(PI+2*n*PI/N) + random(noise)/N;
        vertex[n][m].t = b*sin(PI+2*n*PI/N) + random(noise)/N;
        vertex[n][m].u = -a+a*cos(2*m*PI/N) + random(noise)/N;
        vertex[n][m].v = b*sin(2*m*PI/N) + random(noise)/N;
      }
    }    
  }
  
  /**
   * The point (cos a + xc, sin a + yc) from n is turned by angle 2πm/N in (s,t) and by the
   * opposite angle in (u,v); s is then shifted by 1.5.
   */
  public void create_Checkanov_Torus(){
    float xc = 1.2f;
    float yc = 1.2f;
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        vertex[n][m].s = 
        cos(2*PI*m/N)*(cos(2*n*PI/N)+xc)-sin(2*PI*m/N)*(sin(2*n*PI/N)+yc) + (random(noise) - (noise/2))/N+1.5f;

        vertex[n][m].t = 
        cos(2*PI*m/N)*(sin(2*n*PI/N)+yc)+sin(2*PI*m/N)*(cos(2*n*PI/N)+xc) + (random(noise) - (noise/2))/N;

        vertex[n][m].u = 
        cos(-2*PI*m/N)*(cos(2*n*PI/N)+xc)-sin(-2*PI*m/N)*(sin(2*n*PI/N)+yc) + (random(noise) - (noise/2))/N;

        vertex[n][m].v = 
        cos(-2*PI*m/N)*(sin(2*n*PI/N)+yc)+sin(-2*PI*m/N)*(cos(2*n*PI/N)+xc) + (random(noise) - (noise/2))/N;
      }
    }    
  }
  
  /**
   * Must run after the rotations are set and before render.
   */
  public void compute3d(){
   for(int n = 0; n < N; n++){
     for(int m = 0; m < N; m++){
      vertex3d[n][m].compute(vertex[n][m],matrix);
     }
    }
  }
  
  /**
   * Diagonal AC runs from [n][m] to [nn][nm] and BD from [nn][m] to [n][nm]; phi is -1/2 times
   * their symplectic product.
   */
  public void computephi(){
    // compute the area of each quadrilaterial and store it in the matrix phi
    boolean flag_init = false;
    mu_min = 0;
    mu_max = 0;
    
    for(int n = 0; n<N; n++){
      for(int m = 0; m<N; m++){
        V4d ac = new V4d(); // vectors defining the diagonals
        V4d bd = new V4d(); 
        
        int nn = next_n(n);
        int nm = next_m(m);
        ac.bipoint(vertex[n][m],vertex[nn][nm]);
        bd.bipoint(vertex[nn][m],vertex[n][nm]);
        // sympl_inner_product applies J to ac in place, so ac is left altered; it is not used
        // again.
        phi[n][m] = -0.5f*ac.sympl_inner_product(bd);
        double mu = phi[n][m]*N*N;
        // The first quad seeds both extremes and later values only widen them; else-if suffices
        // since a value below mu_min cannot exceed mu_max.
        if (flag_init)
        {
          if (mu < mu_min)
          {
            mu_min = mu;
          }
          else if(mu > mu_max)
          {
            mu_max = mu;
          }
        }
        else
        {
          flag_init = true;
          mu_min = mu;
          mu_max = mu;
        }
      }
    }
  }
  
  /**
   * Each of vertex [n][m]'s four quads gives the diagonal that does not touch the vertex, scaled
   * by that quad's phi; J turns their sum into the motion vector.
   */
  public void computemotionvector(){
    // compute the motion vector at each vertex
    V4d D1[] = new V4d[4]; // will contain the four vectors (A,B), (B,C), (C,D), (D,A)
    // Scratch vectors reused for every vertex; bipoint overwrites all components, so nothing
    // carries over.
    D1[0] = new V4d();
    D1[1] = new V4d();
    D1[2] = new V4d();
    D1[3] = new V4d();
    computephi(); // needed to make sure we use the latest phi[][]

    for(int n = 0; n < N; n++){
      for(int m = 0; m < N; m++){
        int pn, pm, nn, nm;
        pn = prev_n(n);
        pm = prev_m(m);
        nn = next_n(n);
        nm = next_m(m);
        // D1[0] is the far diagonal of quad [n][m], D1[1] of [pn][m], D1[2] of [pn][pm], D1[3] of
        // [n][pm].
        D1[0].bipoint(vertex[nn][m],vertex[n][nm]);
        D1[1].bipoint(vertex[n][nm],vertex[pn][m]);
        D1[2].bipoint(vertex[pn][m],vertex[n][pm]);
        D1[3].bipoint(vertex[n][pm],vertex[nn][m]);
        
        // Each weight must belong to the same quad whose diagonal was taken above.
        D1[0].scal_mult(phi[n][m]);
        D1[1].scal_mult(phi[pn][m]);
        D1[2].scal_mult(phi[pn][pm]);
        D1[3].scal_mult(phi[n][pm]);
        
        D1[0].add(D1[1]);
        D1[0].add(D1[2]);
        D1[0].add(D1[3]);
        D1[0].J();
        
        // store copies components, so D1[0] can be reused next iteration.
        motionvector[n][m].store(D1[0]);
        
      }
    }
  }
  
  /**
   * Black under 0.1, close-to-interm up to 2, interm-to-far up to 4, far above; f = 3 blends
   * interm and far by (3-2)/(4-2) = 0.5.
   */
  public int color_gradient_balls(float f){
    if (f > thr_balls_max){
     return far;
    }
    else if (f < thr_balls_min){
     return black; 
    }
    else{
     if (f < thr_balls_interm){
      return lerpColor(close,interm,f/thr_balls_interm); 
     }
     else{
      return lerpColor(interm,far,(f - thr_balls_interm)/(thr_balls_max - thr_balls_interm));
     }
    }
  }
  
  /**
   * The factor 2 equals 1/thr_interm and 1/(thr_max - thr_interm) for these thresholds, so it must
   * change if they do; f = 0.75 gives (0.75-0.5)*2 = 0.5.
   */
  public int color_gradient(float f){
    if (f > thr_max){
     return notiso;
    }
    else if (f < thr_min){
     return black; 
    }
    else{
     if (f < thr_interm){
      return lerpColor(isotropic,isointerm,f*2); 
     }
     else{
      return lerpColor(isointerm,notiso,(f - thr_interm)*2);
     }
    }
  }  
  
  /**
   * A pending restart rebuilds the shape chosen by torus_type and zeroes timer. If running, it
   * then does Boost_comp Euler steps.
   */
  public void evolve(){
    if (restart){
      restart = false;
      switch(torus_type){
        case 0:
          create_clifford_Torus();
          break;
        case 1:
          create_Checkanov_Torus();
          break;
        case 2:
          create_complex_Torus();
          break;
        case 3:
          create_complex_Torus_B();
          break;
        case 4:
          create_knot_Torus(2,3,0.7f);
          break;
        case 5:
          create_knot_Torus(2,5,0.6f);
          break;
        case 6:
          create_knot_Torus(3,5,0.5f);
          break;
        case 7:
          create_knot_Torus(5,7,0.3f);
          break;
      }
      // Refreshes phi so colours and min/max match the new shape even while paused.
      computephi();
      timer = 0;
    }
    
    for (int q = 0; q < Boost_comp; q++){
      if (run){
        computemotionvector();
        for(int n = 0; n < N; n++){
          for(int m = 0; m < N; m++){
            // one Euler step
            motionvector[n][m].scal_mult(Delta);
            // motionvector was just scaled by Delta, so this adds Delta times the velocity.
            vertex[n][m].add(motionvector[n][m]);
          }
        }
      // N = 25 and Delta = 0.01 add 0.01/390625 = 2.56e-8; N*N*N*N is int, at most 10^8 at N_MAX.
      timer += (Delta/(N*N*N*N));
      }
    }
  }
  
  /**
   * next of N-1 is 0 and prev of 0 is N-1, closing the grid in both directions.
   */
  public int next_n(int i){
    if (i == (N-1)){
      return 0; 
    }else{
      return i + 1; 
    }
  }
  public int next_m(int i){
    if (i == (N-1)){
      return 0; 
    }else{
      return i + 1; 
    }
  }  
  public int prev_n(int i){
    if (i == 0){
      return N - 1; 
    }else{
      return i - 1; 
    }
  }    
  public int prev_m(int i){
    if (i == 0){
      return N - 1; 
    }else{
      return i - 1; 
    }
  }  
  
  
  /**
   * Rebuilds the shapes every frame from vertex3d, draws them centred and scaled, then adds help
   * or info text.
   */
  public void render(){
      
    // make the lattice -- define shapes
    graph = createShape();
    if (fill)
    {
      graph.beginShape(QUADS);
      graph.stroke(200);
      for(int n = 0; n < N; n++){
        for(int m = 0; m < N; m++){
          
          int n_next;
          int m_next;
          
          if(n == (N-1)){ n_next = 0; }else{ n_next = n+1; }
          if(m == (N-1)){ m_next = 0; }else{ m_next = m+1; }
          // Same N*N scaling as mu, with absolute value so the sign does not matter; reads through
          // t, the sketch's single Torus.
          graph.fill(color_gradient(N*N*abs((float) t.phi[n][m])));
          graph.vertex(t.vertex3d[n][m].x, t.vertex3d[n][m].y,t.vertex3d[n][m].z);
          // Corners walk the quad's boundary in the order computephi uses.
          graph.vertex(t.vertex3d[n_next][m].x, t.vertex3d[n_next][m].y,t.vertex3d[n_next][m].z);
          graph.vertex(t.vertex3d[n_next][m_next].x, t.vertex3d[n_next][m_next].y,t.vertex3d[n_next][m_next].z);
          graph.vertex(t.vertex3d[n][m_next].x, t.vertex3d[n][m_next].y,t.vertex3d[n][m_next].z);
        }
      }
      graph.endShape();
    }
    else
    {
      graph.beginShape(QUADS);
      graph.noFill();
      graph.stroke(0);
      for(int n = 0; n < N; n++){
        for(int m = 0; m < N; m++){
          
          int n_next;
          int m_next;
          
          if(n == (N-1)){ n_next = 0; }else{ n_next = n+1; }
          if(m == (N-1)){ m_next = 0; }else{ m_next = m+1; }
          
          graph.vertex(t.vertex3d[n][m].x, t.vertex3d[n][m].y,t.vertex3d[n][m].z);
          graph.vertex(t.vertex3d[n_next][m].x, t.vertex3d[n_next][m].y,t.vertex3d[n_next][m].z);
          graph.vertex(t.vertex3d[n_next][m_next].x, t.vertex3d[n_next][m_next].y,t.vertex3d[n_next][m_next].z);
          graph.vertex(t.vertex3d[n][m_next].x, t.vertex3d[n][m_next].y,t.vertex3d[n][m_next].z);
        }
      }
      graph.endShape();
    }
    
    if(balls){
      vertices = createShape();
      vertices.beginShape(POINTS);
      vertices.strokeWeight(ball_size);
      for(int n = 0; n < N; n++){
       for(int m = 0; m < N; m++){
         // Colour comes from the unrotated 4D vertex, so it does not change as the view turns.
         float r = (float) t.vertex[n][m].normsq();
         vertices.stroke(color_gradient_balls(r));
         vertices.vertex(t.vertex3d[n][m].x, t.vertex3d[n][m].y,t.vertex3d[n][m].z);
        }
      }
      vertices.endShape();
    }

    // pack the shapes into a group
    group = createShape(GROUP);   
    if(balls)
     group.addChild(vertices);
    group.addChild(graph);
    
    // display
    background(255);
    pushMatrix();
    // Moves the origin to screen centre and slightly back; general_scale then turns projected
    // units into pixels.
    translate(width/2, height/2,-30);
    scale(general_scale);
    shape(group);

    popMatrix();  
    
    // Help takes priority over info, so only one panel shows.
    if(t.help){
      fill(0);
      text("Help -- Key functions", 10, 20);
      text("Space : Play/Pause", 10, 40);
      text("i : Toggle info", 10, 60);
      text("h : Toggle help", 10, 80);
      text("r : Restart", 10, 100);
      text("b : Toggle balls", 10, 120);
      text("f : Toggle fill", 10, 140);
      text("t : Switch torus type", 10, 160);
      text("d/D : Time step -/+", 10, 180);
      text("n/N : Noise level -/+", 10, 200);
      text("q/Q : Number of quads -/+", 10, 220);
      text("s/S : Overall scale -/+", 10, 240);
      text("c/C : Change computation factor -/+", 10, 260);
      text("p : Save screenshot", 10, 280);
      text("m : Press continuously to shoot a movie", 10, 300); 
    }
    else if(t.showinfo){
      fill(0);
      text("Frame rate: " + PApplet.parseInt(frameRate), 10, 20);
      text("Timer : "+timer, 10, 40);
      // Same increment evolve adds to timer per step.
      text("Time step : "+Delta/(N*N*N*N), 10, 60);
      text("Number of quads : "+N*N, 10, 80);
      text("Noise level : "+noise, 10, 100);
      
      switch(torus_type){
        case 0:
          text("Clifford torus", 10, 120);
          break;
        case 1:
          text("Checkanov torus", 10, 120);
          break;
        case 2:
          text("Complex torus type A", 10, 120);
          break;
        case 3:
          text("Complex torus type B", 10, 120);
          break;
        case 4:
          text("(2,3)-torus knot", 10, 120);
          break;
        case 5:
          text("(2,5)-torus knot", 10, 120);
          break;
        case 6:
          text("(3,5)-torus knot", 10, 120);
          break;
        case 7:
          text("(5,7)-torus knot", 10, 120);
          break;
          
      }

      text("Overall scale : "+general_scale, 10, 140);
      text("Minimum symp. density : "+mu_min, 10, 160);
      text("Maximum symp. density : "+mu_max, 10, 180);
      text("Computing factor : "+Boost_comp, 10, 200);
      
      
    }
    if (movie_flag)
    {
    saveFrame("movie-########.tiff");
    }    
  }
  
  public void play_switch(){
    run = !run;  
  }
  public void showinfo_switch(){
    showinfo = !showinfo;
  }
  
  public void restart(){
    restart = true;
  }
  
  public void fill_switch(){
    fill = !fill; 
  }
  
  public void balls_switch(){
    balls = !balls; 
  }
  
  public void help_switch(){
    help = !help; 
  }
  
  /**
   * Both wrap around 0..7 and request a restart so the next evolve builds the new shape.
   */
  public void type_next(){
   torus_type++;
   if ( torus_type == number_torus_types)
   {
    torus_type = 0; 
   }
   restart();
  }  
  public void type_prev(){
   torus_type--;
   if ( torus_type == -1)
   {
    torus_type = number_torus_types-1; 
   }
  restart();
  }  
  
  /**
   * Keeps N within 2..N_MAX; arrays are reallocated at the new size before restarting because
   * every loop reads N entries.
   */
  public void less_quads(){
    if (N > 2){
      N--;
      resetvertex();
      restart();
    }
  }
  public void more_quads(){
    if (N < N_MAX){
      N++;
      resetvertex();
      restart();
    }
  }
  
  public void decrease_dt(){
    if (Delta_pow > -10)
    {
      Delta_pow--;
      Delta = pow(10,Delta_pow);      
    }
  }
  public void increase_dt(){
    if (Delta_pow < 2)
    {
      Delta_pow++;
      Delta = pow(10,Delta_pow);      
    }
  }
  
  /**
   * Steps of 0.5 clamped at 0; more_noise stops once noise reaches 50. Both restart so the new
   * noise takes effect.
   */
  public void less_noise(){
   if (noise < 0.5f)
   {
    noise = 0; 
   }
   else
   {
    noise -= 0.5f; 
   }
   restart(); 
  }
  public void more_noise(){
   if (noise < 50)
   {
    noise += 0.5f; 
   }
   restart(); 
  }  
  
  /**
   * Checks use the old value, so from 50 in steps of 4 the scale stops at 2 going down and 102
   * going up.
   */
  public void scale_down(){
    if (general_scale > 5)
    {
      general_scale -= 4;
    }
  }
  public void scale_up(){
    if (general_scale < 100)
    {
      general_scale += 4;
    }
  }
  
  /**
   * Step 10 above 30, otherwise 1, down to 1: 30 goes up to 40 and back to 30, but 30 goes down to
   * 29. compute_up has no upper limit.
   */
  public void compute_down(){
    if (Boost_comp > 30)
    {
      Boost_comp-=10;
    }
    else if (Boost_comp > 1)
    {
      Boost_comp--; 
    }
  }
  public void compute_up(){
    if (Boost_comp >= 30)
    {
      Boost_comp += 10;
    }
    else 
    {
      Boost_comp++;
    }
  }
  
  public void movie_rec(){
    movie_flag = true;
  }
  
  public void movie_stop(){
    movie_flag = false;
  }
}

class V3d{
 float x = 0, y = 0, z = 0; // coordinates in R3
 V3d(){}
 
 /**
  * Rotates vert, divides by its norm to reach the unit 3-sphere, then projects from (0,0,0,1);
  * (1,0,0,0) maps to x = 2, y = z = 0.
  */
 public void compute(V4d vert, float[][] matrix){
  double ts, tt, tu, tv, r;
  ts = matrix[0][0]*vert.s+matrix[0][1]*vert.t+matrix[0][2]*vert.u+matrix[0][3]*vert.v;
  tt = matrix[1][0]*vert.s+matrix[1][1]*vert.t+matrix[1][2]*vert.u+matrix[1][3]*vert.v;
  tu = matrix[2][0]*vert.s+matrix[2][1]*vert.t+matrix[2][2]*vert.u+matrix[2][3]*vert.v;
  tv = matrix[3][0]*vert.s+matrix[3][1]*vert.t+matrix[3][2]*vert.u+matrix[3][3]*vert.v;
  // normalisation
  r = vert.norm();
  ts/=r;
  tt/=r;
  tu/=r;
  tv/=r;
  x = (float) (2*ts/(1.0f-tv));
  y = (float) (2*tt/(1.0f-tv));
  z = (float) (2*tu/(1.0f-tv));
 }
}

class V4d{ // 4 dim vector
 double s,t,u,v;
 V4d(){
  s = 0;
  t = 0;
  u = 0;
  v = 0;
 }
 V4d(V4d A){
  s = A.s;
  t = A.t;
  u = A.u;
  v = A.v;
 }
 public double norm(){
  // sqrt goes through float, so the result has single precision.
  return sqrt((float) normsq()); 
 }
public double normsq(){
 return s*s + t*t + u*u + v*v;
} 
public void bipoint(V4d A, V4d B){ //B-A 
 s = B.s - A.s;
 t = B.t - A.t;
 u = B.u - A.u;
 v = B.v - A.v;
}

public void add(V4d A){
 s+=A.s;
 t+=A.t;
 u+=A.u;
 v+=A.v;  
}
public void sub(V4d A){
 s-=A.s;
 t-=A.t;
 u-=A.u;
 v-=A.v;  
}
public void store(V4d A){
 s=A.s;
 t=A.t;
 u=A.u;
 v=A.v;  
}
 
/**
 * Multiplies each pair (s,t), (u,v) by i as complex numbers: (s,t,u,v) becomes (-t,s,-v,u); two
 * calls negate the vector.
 */
public void J(){    
 double ss, tt, uu, vv;
 ss = s;
 tt = t;
 uu = u;
 vv = v;

 s = -tt;
 t = ss;
 u = -vv;
 v = uu;
} 
 
public double eucl_inner_product(V4d A){
  return s*A.s+t*A.t+u*A.u+v*A.v;
}
 
/**
 * Returns J(this)·A but leaves this turned by J; this = (1,0,0,0) and A = (0,1,0,0) give 1.
 */
public double sympl_inner_product(V4d A){
  J();
  return eucl_inner_product(A);
}
 
public void scal_mult(double c){
  s*=c;
  t*=c;
  u*=c;
  v*=c;
}
}

/**
 * P3D is needed for the z translation and 3D shape vertices.
 */
public void settings() {  fullScreen(P3D); }

 /**
  * Launches the sketch by class name, appending any command-line arguments.
  */
 static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "dmmf" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
